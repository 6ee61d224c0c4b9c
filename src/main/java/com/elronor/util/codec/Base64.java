package com.elronor.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * <code>Base64</code> encodes and decodes input based on RFC 1522 base64
 * encoding.
 */
public abstract class Base64
{
	
	/**
	 * Decodes the specified input stream into a byte array.
	 * 
	 * @param is The {@link java.io.InputStream} to decode.
	 * 
	 * @return The input stream data, decoded.
	 * 
	 * @exception IOException if there is an I/O failure.
	 */
	public static byte[] decode(InputStream is) throws IOException
	{
		// A new decoder is created per call, so no decoder state is shared between callers.
		return(
			java.util.Base64.getMimeDecoder().decode(is.readAllBytes()));
	}
	
	/**
	 * Decodes the base64 text read from <code>is</code> and writes it to <code>os</code>.
	 * 
	 * @param is The {@link java.io.InputStream} of the data to decode.
	 * @param os The {@link java.io.OutputStream} where to write the decoded data.
	 * 
	 * @exception IOException if there is an I/O failure.
	 */
	public static void decode(InputStream is, OutputStream os)
		throws IOException
	{
		os.write(java.util.Base64.getMimeDecoder().decode(is.readAllBytes()));
	}
	
	/**
	 * Decodes the specified base64 text and returns the decoded representation
	 * as a byte array.
	 * 
	 * @param text The string that contains base64 text.
	 * 
	 * @return The decoded representation of <code>text</code>.
	 * 
	 * @exception IOException if there is an I/O error.
	 */
	public static byte[] decode(String text) throws IOException
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
	
	
	/**
	 * Encodes the specified byte array as a base64 string.
	 * 
	 * @param buffer to encode as a string.
	 * 
	 * @return the base64 encoded string.
	 */
	public static String encode(byte buffer[])
	{
		// Output comes from FixedBASE64Encoder, so each encoded line, including the last, ends
		// with the system line separator.
		return
			(new FixedBASE64Encoder()).encodeBuffer(buffer);
	}
	
	/**
	 * Encodes the specified input stream's data and writes it to the specified
	 * output stream.
	 * 
	 * @param is The input stream who's data will be encoded.
	 * @param os The output stream to write the encoded input stream information as a
	 *     set a 7bit ascii.  You may want to use a Print or Writer depending on your needs.
	 * 
	 * @exception IOException if there is an I/O failure.
	 */
	public static void encode(InputStream is, OutputStream os)
		throws IOException
	{
		(new FixedBASE64Encoder()).encodeBuffer(is, os);
	}
	
	/**
	 * Encodes the specified byte array as a base64 string without adding
	 * the newline character at the end.
	 * 
	 * @param buffer to encode as a string.
	 * 
	 * @return the base64 encoded string without the newline character
	 *     at the end.
	 */
	public static String encodeWithoutLineSuffix(byte buffer[])
	{
		// The result contains no line separators at all. A fresh encoder per call keeps the
		// temporary change to its line suffix flag from reaching other callers.
		return
			(new FixedBASE64Encoder()).encodeBufferWithoutLineSuffix(buffer);
	}
	
	
	/**
	 * Encodes the specified input stream's data and writes it to the specified
	 * output stream without adding the newline character at the end
	 * 
	 * @param is The input stream who's data will be encoded.
	 * @param os The output stream to write the encoded input stream information as a
	 *     set a 7bit ascii.  You may want to use a Print or Writer depending on your needs.
	 * 
	 * @exception IOException if there is an I/O failure.
	 */
	public static void encodeWithoutLineSuffix(InputStream is, OutputStream os)
		throws IOException
	{
		(new FixedBASE64Encoder()).encodeBufferWithoutLineSuffix(is, os);
	}
	
}
