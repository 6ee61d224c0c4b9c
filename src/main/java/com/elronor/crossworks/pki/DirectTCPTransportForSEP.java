package com.elronor.crossworks.pki;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.EntrustWrapper;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Messages travel inside an EntrustWrapper and are framed only by their own BER tag and length,
 * with no separate length prefix.
 */
class DirectTCPTransportForSEP extends DirectTCPTransport {

	private static PkiLogger logger = PkiLogger.getLogger(DirectTCPTransportForSEP.class);
	
	/**
	 * Create a new <code>DirectTCPTransportForSEP</code> with no defined host and port.
	 */
	protected DirectTCPTransportForSEP() {
		super();
	}

	/**
	 * Create a new <code>DirectTCPTransportForSEP</code> with the
	 * given host and port
	 * 
	 * @param host
	 * @param port
	 */
	protected DirectTCPTransportForSEP(String host, int port) {
		super(host, port);
	}
	
	/**
	 * Utility method to send a PKIMessage to the CA.
	 *    
	 * @param pkiMessage Message to send to the CA.
	 * @exception IOException If an error occurs sending the message to the CA.
	 * @exception CodingException If an error occurs converting the PKIMessage to a byte[].
	 */	
	@Override
	public void sendPKIMessage(PKIMessage pkiMessage) throws IOException, CodingException {

		EntrustWrapper entrustWrapper = new EntrustWrapper();
		entrustWrapper.setPkiMessage(pkiMessage);
		// The wrapper carries the message's body tag next to the message itself.
		entrustWrapper.setInt2(pkiMessage.getBodyTag()); 
		
		send(entrustWrapper.getBytes());
	}

	/**
	 * Utility method to read a PKIMessage from the CA.
	 *    
	 * @return Message received from the CA.
	 * @exception IOException If an error occurs transmitting the message to the CA.
	 * @exception CodingException If an error occurs converting the PKIMessage to a byte[].
	 */	
	@Override
	public PKIMessage receivePKIMessage() throws IOException, CodingException {

		EntrustWrapper entrustWrapper = new EntrustWrapper(receive());
		PKIMessage pkiMessage = entrustWrapper.getPkiMessage();
		if (pkiMessage == null) {
			// A reply that decodes without a PKI message is reported as an error and is never
			// returned as null.
			throw new IOException("PKI manager error.  Check the correct reference number and authorization code was entered and your clock is current.");
		}
		return pkiMessage;
	}

	/**
	 * Receives a byte array from the CA.
	 * 
	 * @return The bytes read from the CA
	 * @throws IOException
	 *             If an error happens reading the data from the CA
	 */
	@Override
    public byte[] receive() throws IOException {

		// create a PushbackInputStream and wrap it around the given input stream.  The PushbackInputStream
		// will be used when reading the data from the CA in order to properly determine the length of
		// the message.
		return readData(_inputStream);
	}
	
	/**
	 * Read the data from the input stream.  The input stream is wrapped in a PushbackInputStream which will
	 * be used when reading the data from the CA in order to properly determine the length of the
	 * message.
	 *
	 * @return  The next byte array of data on the stream.
	 * @throws IOException If an error occurs reading the data from the stream. 
	 */
	protected byte[] readData( InputStream inputStream) throws IOException {
		// read from the stream until we have read the first nine bytes
		byte [] messageHead = new byte[9];
		
		// A pushback capacity of 10 holds the up to nine head bytes that are unread below.
		PushbackInputStream pushbackStream = new PushbackInputStream(inputStream, 10);
		// Peeks at up to nine bytes: with a one-byte tag, that is the tag, the first length octet
		// and up to seven more length octets.
		int n = 0;
		while (n < messageHead.length && !isHeadComplete(messageHead, n)) {
			int r = pushbackStream.read(messageHead, n, messageHead.length - n);
			if (r == -1) {
				break;
			}
			n += r;
		}
		if (n==0) {
			throw new IOException("Unable to read the length of the CA message.");
		}
     
    	// Pushback the bytes read so they are part of the body
    	pushbackStream.unread(messageHead, 0, n);
		
		// get the length of the message for the first 9 bytes
		int length = getMessageLength(messageHead);
		// The length is the full encoded size, so the result is one complete BER element.
		return readMessage(length, pushbackStream);
	}

	/**
	 * Tells whether the first n bytes of head hold the whole tag and all length octets.
	 */
	private static boolean isHeadComplete(byte[] head, int n) {
		if (n < 1) {
			return false;
		}
		int i = 1;
		if ((head[0] & 0x1F) == 0x1F) {
			do {
				if (i >= n) {
					return false;
				}
			} while ((head[i++] & 0x80) != 0);
		}
		if (i >= n) {
			return false;
		}
		int first = head[i] & 0xFF;
		return first <= 0x7F || n >= i + 1 + (first & 0x7F);
	}

	/**
	 * Read the message body of the specified length.
	 *
	 * @param length - the length of the message.
	 * @param instream - the instream to read the data from.
	 * @return  The next byte array of data on the stream.
	 * @throws IOException If the input stream ends before all of the content could be read. 
	 */
	protected byte[] readMessage(int length, InputStream instream) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Length=" + length);
		}

		// A negative value comes from a long-form length too large for an int.
		if (length < 0) {
			throw new IOException("Unable to determine message length");
		}

		// read all of the remaining data of the message
		ByteArrayOutputStream incomingMsg = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;

		while (remaining > 0) {
			// Never reads past the message end, so bytes of a following message stay on the
			// stream.
			int n = instream.read(buffer, 0, Math.min(buffer.length, remaining));

			if (n == -1) {
				// end of the stream was reached before reading the entire content
				throw new IOException(
					"The input stream ended before all of the content could be read!");
			}

			incomingMsg.write(buffer, 0, n);
			remaining -= n;
		}

		return incomingMsg.toByteArray();
	}

	/**
	 * getMessageLength - method that will determine the length of the message 
	 * 
	 * The message will be encoded according to the Basic Encoding Rules(BER)
	 */
	protected int getMessageLength(byte[] encodingHead)
		throws java.io.IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("encodingHead=" + Util.toString(encodingHead));
			logger.debug("encodingHead.bin", encodingHead);
		}
		int i = 1;
		int tag = encodingHead[0];
		
		// calculate the number of extra bytes needed if the tag is more than 1 byte long
		if ((tag & 0x1F) == 0x1F) {
			do {
				tag = encodingHead[i++];
			} while ((tag & 0x80) != 0);
		}
        
		if (logger.isDebugEnabled()) {
			logger.debug("raw firstLengthOctet=" + encodingHead[i]);
		}        
		// Masking gives 0..255, so a long-form octet such as 0x82 is not read as negative.
		int firstLengthOctet = encodingHead[i++] & 0xFF;
		
		if (firstLengthOctet <= 0x7F) {
			// then the value is 7 bits long and you are done finding the whole length
			// ie. no length octets left to read!
			return firstLengthOctet + 2; // for the total message add the tag length octet & first length octet
    	} else {
    		// then the length is > to 7 bits long
    		int numLengthOctets = 0x7F & firstLengthOctet;
    		if (logger.isDebugEnabled()) {
    			logger.debug("numLengthOctets=" + numLengthOctets);
    		}
    		   		
    		// Infinite lengths are not allowed if the tag and class indicate an ASN.1 primitive type...
    		if (numLengthOctets == 0){
    			throw new IOException("Unable to determine message length");
    		}
    		
    		int n = numLengthOctets;
    		int length = 0;
    		while (--n>=0) {
    			// Long form with a one-byte tag: for example, 30 82 01 F4 gives 500 + 2 + 2 = 504
    			// bytes.
    			length = (length << 8) | (0xFF & (int)encodingHead[i++]);
    		}
    		// The total length is the length as indicated in the length octet(s) plus
    		// the length of the tag octet(s) plus the length of the length octet(s).
    		return length + numLengthOctets + 2;
    	}        	
    }	
}
