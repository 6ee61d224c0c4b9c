package com.elronor.util.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 	QuotedPrintable - This is an implementation of a subset of quoted-printable
 *      encoding from RFC 2045: Multipurpose Internet Mail Extensions
 *     	(MIME) Part One: Format of Internet Message Bodies.
 * <p>
 *     The quoted-printable encoding is intended to represent data that 
 *     largely consists of octets that correspond to printable characters
 *     in the US-ASCII coded character set. It encodes the data in such a 
 *     way that the resulting octets are not likely to be a
 *     problem when used with mail transfer agents.
 * <p>
 *     This class never encodes spaces and tabs.  It makes no effort to
 *     prevent lines from being longer than the 76 character limit.
 */
public abstract class QuotedPrintable
{
	/**
	 * Array to use when making hex strings.
	 */
	protected static final char[] hexCharacters =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
	'F',};
	
	/**
	 * Encode the byte array using the quoted printable encoding rules in
	 * RFC 2045
	 * 
	 * @param data The byte array to be encoded.
	 * 
	 * @return The encoded byte array.
	 * @exception IOException if there is am error.
	 */
	public static byte[] encode(byte[] data)
		throws IOException
	{
		if(data == null)
		{
			return null;
		}
		int n = data.length;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(n);
		
		for(int i = 0; i < n; i++)
		{
			// '=' (61) is left out of the printable ranges, so it is always escaped. Bytes above
			// 127 are negative in Java, and CR and LF fall outside too, so these are escaped as
			// well, e.g. 10 becomes "=0A".
			if(
				
				(data[i] >= 33 && data[i] <= 60) ||
				(data[i] >= 62 && data[i] <= 126) ||
				(data[i] == 32 ) || // space
				(data[i] == 9 ) // tab
			)
			{
				bout.write(data[i]);
			}
			else
			{
				
				bout.write(("=" + hexString(data[i])).getBytes());
			}
		}
		return bout.toByteArray();
	}
	
	/**
	 * Decode the byte array using the quoted printable encoding rules in
	 * RFC 2045
	 * 
	 * @param encodedData The byte array to be decoded.
	 * 
	 * @return The decoded byte array.
	 */
	public static byte[] decode(byte[] encodedData)
	{
		int retIndex = 0;
		byte[] c = new byte[2];
		int length = encodedData.length;
		// Output is never longer than the input, since each "=XY" shrinks to one byte.
		byte[] cLine = new byte[length];
		// process buffer
		for(int i = 0; i < length; i++)
		{
			// check if hex value
			if(encodedData[i] == '=')
			{
				// An '=' with fewer than two bytes after it is dropped together with the next
				// byte, so "AB=4" decodes to "AB".
				if(i + 2 < length)
				 // check attempts to read past end of buffer,
				// 3 characters hex, 2 chars hex
				{
					// get the next hex digits
					c[0] = encodedData[++i];
					c[1] = encodedData[++i];
					// save as byte
					cLine[retIndex++] = byteValue(c);
				}
				else	{
					// note that buffer is truncated
					i++;
				}
			}
			else
			{
				// save as is
				cLine[retIndex++] = encodedData[i];
				
			}
		}
		// Only the filled part of the buffer is returned.
		byte[] bArray = new byte[retIndex];
		System.arraycopy(cLine, 0, bArray, 0, retIndex);
		return bArray;
	}
	
	/**
	 * Returns the byte value of c[0] and c[1]
	 */
	protected static byte byteValue(byte[] c)
	{
		return((byte)
			(nibbleValue(c[0]) << 4 | nibbleValue(c[1])));
	}
	
	/**
	 * Returns a two character string representing the hex value of the byte.
	 */
	protected static String hexString(byte b)
	{
		// Masking keeps negative bytes in range: -1 gives "FF".
		return new StringBuffer(2)
			.append(hexCharacters[(b & 0xF0) >> 4])
			.append(hexCharacters[(b) & 0xF])
			.toString();
	}
	
	/**
	 * Returns the int value of the given ascii character.
	 */
	protected static int nibbleValue(byte c)
	{
		// '0'-'9' map to 0-9 and letters of either case to 10-15, e.g. 'f' gives 15. Other
		// characters are not rejected.
		return
			((c >= '0' && c <= '9')
				? (c - '0')
				: ((c >= 'a')
					? (c - 'a')
					: (c - 'A')) + 10);
		
	}
}
