package com.elronor.util.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A base64 encoder that writes 76 characters a line, ends lines with the system line
 * separator and can be told to leave out the line suffix entirely, so that
 * the encoded output contains no line breaks.
 */
public class FixedBASE64Encoder
{
	
	/** Input bytes encoded on one line: 57 bytes give 76 characters. */
	private static final int BYTES_PER_LINE = 57;
	
	/** <code>true</code> if the line suffix should be used. */
	protected boolean useLineSuffix = true;
	
	/** System line.separator */
	protected static final String lineSeparator =
		System.getProperty("line.separator");
	
	/**
	 * This method is invoked at the end of each encoded line.  It writes the
	 * system line separator, unless the line suffix has been switched off.
	 * 
	 * @param os The <code>OutputStream</code> to send data to, may not be null.
	 * 
	 * @exception  java.io.IOException If there is a IO error while writing the suffix.
	 */
	protected void encodeLineSuffix(OutputStream os) throws IOException
	{
		// When the flag is off nothing is written, so the encoded lines run together into one
		// unbroken string.
		if(useLineSuffix)
		{
			try
			{
				// ISO8859_1 maps each separator character to one byte, e.g. "\r\n" becomes the two
				// bytes 13 and 10. Java requires every platform to support this charset, so the
				// Error below is not expected.
				byte[] lineSeparatorBytes = lineSeparator.getBytes("ISO8859_1");
				os.write(lineSeparatorBytes, 0, lineSeparatorBytes.length);
			}
			catch(UnsupportedEncodingException uee)
			{
				// just in case ISO8859_1 isn't supported
				throw new Error("FixedBase64Encoder error: unsupported encoding exception");
			}
		}
	}
	
	/**
	 * Encodes the data read from <code>is</code> and writes it to <code>os</code>,
	 * each line followed by {@link #encodeLineSuffix(OutputStream)}.
	 */
	public void encodeBuffer(InputStream is, OutputStream os) throws IOException
	{
		byte[] line = new byte[BYTES_PER_LINE];
		int length;
		while((length = is.readNBytes(line, 0, BYTES_PER_LINE)) > 0)
		{
			os.write(java.util.Base64.getEncoder().encode(java.util.Arrays.copyOf(line, length)));
			encodeLineSuffix(os);
		}
	}
	
	/** Encodes <code>aBuffer</code> and writes it to <code>os</code>. */
	public void encodeBuffer(byte[] aBuffer, OutputStream os) throws IOException
	{
		encodeBuffer(new ByteArrayInputStream(aBuffer), os);
	}
	
	/**
	 * Encodes the input bytes using the encoder
	 * @param aBuffer, the input bytes
	 * @return the encoded string
	 */
	public String encodeBuffer(byte[] aBuffer)
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
		try
		{
			encodeBuffer(inStream, outStream);
			// Base64 output is plain ASCII, which ISO8859_1 turns into one character per byte. Any
			// failure is rethrown as an Error, so callers see no checked exception.
			return outStream.toString("ISO8859_1");
		}
		catch(Exception e)
		{
			// the caller is not expected to handle this failure, so it is
			// reported as an Error
			throw new Error ("ChracterEncoder::encodeBuffer internal error");
		}
	}
	
	/**
	 * Encodes the specified array wihout adding a trailing new line.  
	 * The previous line suffix setting is restored afterwards.
	 *
	 * @see #encodeBuffer(byte[])
	 * 
	 * @param aByteArray The array of bytes to encode.
	 * 
	 * @return The base64 encoded string representing the input byte array.
	 */
	public String encodeBufferWithoutLineSuffix(byte aByteArray[])
	{
		// The flag is instance state. The old value is restored in finally even if encoding
		// throws, but an instance should not be shared by concurrent callers while the flag is
		// switched off.
		boolean saveUseLineSuffix = useLineSuffix;
		try
		{
			useLineSuffix = false;
			return
				encodeBuffer(aByteArray);
		}
		finally
		{
			useLineSuffix = saveUseLineSuffix;
		}
	}
	
	/**
	 * Encodes the specified input stream's data and writes it to the specified
	 * output stream wihout adding a trailing new line.  
	 * The previous line suffix setting is restored afterwards.
	 *
	 * @see #encodeBuffer(java.io.InputStream, java.io.OutputStream)
	 * 
	 * @param is The input stream who's data will be encoded.
	 * @param os The output stream to write the encoded input stream information as a
	 *     set a 7bit ascii.  You may want to use a Print or Writer depending on your needs.
	 */
	public void encodeBufferWithoutLineSuffix(InputStream is, OutputStream os)
		throws IOException
	{
		// Same save-and-restore of the line suffix flag as the byte array form.
		boolean saveUseLineSuffix = useLineSuffix;
		try
		{
			useLineSuffix = false;
			encodeBuffer(is, os);
		}
		finally
		{
			useLineSuffix = saveUseLineSuffix;
		}
	}
	
	/**
	 * Encodes the specified array without adding a trailing newline and writes it
	 * to the specified output stream. 
	 *
	 * @see #encodeBufferWithoutLineSuffix(byte[])
	 * 
	 * @param aBuffer The array who's data will be encoded.
	 * @param os The output stream to write the encoded array data as a
	 *     set a 7bit ascii.  You may want to use a Print or Writer depending on your needs.
	 */
	public void encodeBufferWithoutLineSuffix(byte[] aBuffer, OutputStream os)
		throws IOException
	{
		// Same save-and-restore of the line suffix flag as the byte array form.
		boolean saveUseLineSuffix = useLineSuffix;
		try
		{
			useLineSuffix = false;
			encodeBuffer(aBuffer, os);
		}
		finally
		{
			useLineSuffix = saveUseLineSuffix;
		}
	}
}
