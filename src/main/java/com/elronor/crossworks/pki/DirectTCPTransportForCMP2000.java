package com.elronor.crossworks.pki;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Frames each message as a four-byte big-endian length, then version, flags and message type
 * bytes, then content. The length counts those three bytes.
 */
class DirectTCPTransportForCMP2000
    extends DirectTCPTransport
{
	
	protected DirectTCPTransportForCMP2000() {
	}
	
	public static final int version10 = 10;

	public static final int flagsOpen = 0;
	public static final int flagsClose = 1;
	
	public static final int pkiReq = 0;
	public static final int pollRep = 1;
	public static final int pollReq = 2;
	public static final int finRep = 3;
	public static final int pkiRep = 5;
	public static final int errorMsgRep = 6;


	/**
	 * Receives a byte array from the CA.
	 * 
	 * @return The bytes read from the CA
	 * @throws IOException
	 *             If an error happens reading the data from the CA
	 */
	@Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "unused variables are placeholders for data while reading the InputStream")
	public byte[] receive() throws IOException
	{
		// Get the count
		int length = readInt(_inputStream);
		// A length whose top bit is set reads back as negative and is rejected.
		if (length < 0)
			throw new IOException(
				"Error reading response from CA. Unable to read the length"
					+ length);

		// Get the version
		byte version = (byte) _inputStream.read();
		// Each header byte read reduces the content length. An advertised length below 3 therefore
		// leaves a negative length, which readContent rejects.
		length -= 1;
		
		// Get the flags
		byte flags = (byte) _inputStream.read();
		length -= 1;
		// Get the message Type
		byte msgType = (byte) _inputStream.read();
		length -= 1;

		// The message type and flags value are actually the first values in
		// the content
		byte[] value = readContent(_inputStream, length);

		// Both finRep (3) and pkiRep (5) count as normal replies. Every other type ends in an
		// IOException.
		if ( msgType != finRep && msgType != pkiRep ) {
			String msg = "Received unexpected message type: " + msgType;
			if (msgType == errorMsgRep) {
				// Error replies have their own layout inside the content, decoded by
				// readErrorMsgRep.
				msg = readErrorMsgRep(value);
			} else if (value.length > 0 ) {
				// For other unexpected types, the raw content is added to the exception text to
				// help diagnosis.
				msg = msg + " value: " + Util.toString(value);
			}
			throw new IOException( "Error reading response from CA: " + msg);
		}

		return value;
	}
	
	private static byte[] readContent(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Error reading response from CA. Invalid length " + length);
		// Capacity is capped at 8192, so a large advertised length does not allocate up front.
		ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// Partial reads are normal here; the loop continues until the full length is read or
			// the stream ends.
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n == -1)
				throw new EOFException("Error reading response from CA. Unexpected end of stream");
			content.write(buffer, 0, n);
			remaining -= n;
		}
		return content.toByteArray();
	}

	/**
	 * Content layout: a major and a minor error byte, a two-byte data length, that many data
	 * bytes, then optional text up to the end. Content shorter than four bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected String readErrorMsgRep(byte[] value) throws IOException {
		int index = 0;
		byte errorMajor = value[index++];
		byte errorMinor = value[index++];
		
		// Two-byte length of the error data, high byte first
		int dataLength = (value[index++] & 0xff) << 8;
		// The mask stops the low byte from sign-extending. For example, bytes 01 2C give 300.
		dataLength += value[index++] & 0Xff;
		
		byte[] data = new byte[dataLength];
		if ( dataLength > 0 ) {
			System.arraycopy( value, index, data, 0, dataLength);
			index += dataLength;
		}
		
		// Everything after the data bytes is text. If there is none, msg stays null and the result
		// ends in "null".
		int strLen = value.length - index;
		// Decode the error text as UTF8, falling back to the configured encoding.
		String msg = null;
		if ( strLen > 0 ) {
			try {
				msg = new String( value, index, strLen, "UTF8");
			} catch (UnsupportedEncodingException e) {
				msg = new String( value, index, strLen, StringUtil.getEncodingName());
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Error-type: ")
			.append(Util.toString(errorMajor))
			.append(Util.toString(errorMinor))
			.append(": ").append(Util.toString(data))
			.append(": ").append(msg);
		return sb.toString();
	}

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
		// Each valid byte is 0..255, so the OR is negative only if some read hit end of stream.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new java.io.EOFException("Error reading length from CA response");
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	@Override
    public void send(byte[] dataToSend) throws IOException {
		send( dataToSend, pkiReq, flagsOpen);
	}
	
	/**
	 * Sends a <code>byte</code> array to the certificate authority.
	 * 
	 * @param dataToSend the <code>byte</code> array data to send to the
	 *        certificate authority.
	 * @exception IOException if an error occurs sending the data to the
	 *            certificate authority.
	 */
	public void send(byte[] dataToSend, int msgType, int flags) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(baos);

		// Counts the version, flags and type bytes. For example, a 100-byte message writes length
		// 103 and makes a 107-byte frame.
		int length = dataToSend.length +3;
		dataOutputStream.writeInt( length);

		// Every outgoing frame carries version 10.
		dataOutputStream.write( version10);
		dataOutputStream.write( flags);
		dataOutputStream.write( msgType);
		
		dataOutputStream.write(dataToSend);

		dataOutputStream.flush();

		byte[] pdu = baos.toByteArray();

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
		// Every PKI message, confirmations included, goes out as pkiReq with flagsOpen.
		send(pkiMessage.getBytes(), pkiReq, flagsOpen);
	}
}
