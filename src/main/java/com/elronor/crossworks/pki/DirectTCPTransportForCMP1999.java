package com.elronor.crossworks.pki;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.PKIMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames each message as a four-byte big-endian length, one flag byte, then the content. The
 * length counts the flag byte as well.
 */
class DirectTCPTransportForCMP1999
    extends DirectTCPTransport
{
	
	
	protected DirectTCPTransportForCMP1999() {
	}
	/**
	 * Create a new <code>DirectTCPTransportForCMP1999</code> with the
	 * given host and port
	 * 
	 * @param host
	 * @param port
	 */
	protected DirectTCPTransportForCMP1999(String host, int port)
	{
		super(host, port);
	}

	/**
	 * Receives a byte array from the CA.
	 * 
	 * @return byte array from the CA
	 * @throws IOException
	 *             If an error happens reading the data from the CA
	 */
	@Override
    public byte[] receive() throws IOException
	{
		// Get the count
		int length = readInt(_inputStream);
		// A length whose top bit is set reads back as a negative int and is rejected here.
		if (length < 0)
			throw new IOException(
				"Error reading response from CA. Unable to read the length"
					+ length);

		// Get the message type
		byte flag = (byte)_inputStream.read();

		// The flag value is actually the first value in the content
		length -= 1;
		// The length included the flag byte. A length of 1 gives empty content, and a length of 0
		// becomes -1 and fails in readContent.
		byte[] value = readContent(_inputStream, length);


		// Only finalMsgRep (5) is a normal reply. An errorMsgRep (6) reply carries its error text
		// as the content.
		if ( flag != finalMsgRep ) {
			String msg = "Received unexpected flag:" + flag;
			if (flag == errorMsgRep) {
				// The error text is decoded with the configured encoding
				msg = new String(value, StringUtil.getEncodingName());
			}
			throw new IOException( "Error reading response from CA: " + msg);
		}

		return value;
	}

	private static byte[] readContent(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Error reading response from CA. Invalid length " + length);
		// Initial capacity is capped at 8192, so a large advertised length does not allocate up
		// front; the buffer grows only as bytes arrive.
		ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// A read may return fewer bytes than asked for, so the loop continues until the full
			// length is in. An early end of stream throws EOFException.
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n == -1)
				throw new EOFException("Error reading response from CA. Unexpected end of stream");
			content.write(buffer, 0, n);
			remaining -= n;
		}
		return content.toByteArray();
	}

	public final static int finalMsgRep = 5;
	public final static int errorMsgRep = 6;

	public final static int pkiMsg = 0;

	/**
	 * Reads the next four bytes from the input stream and returns them as
	 * an integer. Note that this is based on the ECS TCP content length which
	 * is four bytes.
	 * 
	 * @return int, read from the input stream
	 * @param in
	 *            Stream used to read int value from
	 * @exception IOException
	 *                If there is a problem reading the data.
	 */
	public final int readInt(InputStream in) throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		// Each valid byte is 0..255, so the OR is negative only if some read returned -1 at end of
		// stream.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new java.io.EOFException("Error reading length from CA response");
		// Big-endian, e.g. bytes 00 00 01 02 give 258.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	@Override
    public void send(byte[] dataToSend) throws IOException {
		send( dataToSend, pkiMsg);
	}
	
	/**
	 * Sends a <code>byte</code> array to the certificate authority.
	 * 
	 * @param dataToSend the <code>byte</code> array data to send to the
	 *        certificate authority.
	 * @exception IOException if an error occurs sending the data to the
	 *            certificate authority.
	 */
	public void send(byte[] dataToSend, int flag) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(baos);

		// Counts the flag byte. For example, a 100-byte message writes length 101 and makes a
		// 105-byte frame.
		dataOutputStream.writeInt( dataToSend.length + 1);

		dataOutputStream.write( flag);		
		dataOutputStream.write(dataToSend);

		dataOutputStream.flush();

		byte[] pdu = baos.toByteArray();

		// The frame is built in memory first, so it reaches the buffered stream in one write and
		// one flush.
		_outputStream.write(pdu);
		_outputStream.flush();
	}

	/**
	 * Utility method to send a PKIMessage to the CA.
	 *    
	 * @param pkiMessage Message to send to the CA.
	 * @exception IOException If an error occurs sending the message to the CA.
	 * @exception CodingException If an error occurs converting the PKIMessage to a byte[].
	 */	
	@Override
	public void sendPKIMessage(PKIMessage pkiMessage) throws IOException, CodingException
	{
		// body tag 19 is the confirmation message
		if ( pkiMessage.getBodyTag() == 19 ) {
			// The confirmation is sent under the same flag value the CA uses for its final reply.
			send(pkiMessage.getBytes(), finalMsgRep);
		} else {
			send(pkiMessage.getBytes(), pkiMsg);
		}
	}
}
