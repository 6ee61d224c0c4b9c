package com.elronor.util.codec;

import com.dalrolia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A <code>Hexadecimal</code> object can convert hexadecimal strings into
 * other forms, such as integers or byte arrays, and vice-versa.
 */
public class HexadecimalCodec
{
	/**
	 * The characters must stay in ascending order, since lookups use Arrays.binarySearch; the
	 * index found is the digit value.
	 */
	private static final char[] CHARACTERS =
	{
		'0',
		'1',
		'2',
		'3',
		'4',
		'5',
		'6',
		'7',
		'8',
		'9',
		'A',
		'B',
		'C',
		'D',
		'E',
		'F',
	};
	
	/**
	 * Optional prefix of hexadecimal strings that represent numeric values.
	 * The case of the prefix does not matter.
	 */
	public static final String PREFIX = "0X";
	
	
	/**
	 * Default Concstructor for this <code>Hexadecimal</code> object.
	 */
	public HexadecimalCodec()
	{
	}
	
	/**
	 * Creates an integer value from the hexadecimal value represented by the
	 * specified string.
	 * 
	 * @param source The source string that contains the hexadecimal value.
	 * 
	 * @return The integer value representing the hexadecimal value.
	 *
	 * @exception IllegalArgumentException if <code>source</code>
	 *     represents a number that is too large for an integer, or if it
	 *     contains unrecognized characters.
	 */
	public int fromHexString(String source)
	{
		return
			integerFromHexString(source);
	}
	
	/**
	 * Creates an integer value from the hexadecimal value represented by the
	 * specified string.
	 *
	 * @param source The source string that contains the hexadecimal value.
	 *
	 * @return The integer value representing the hexadecimal value.
	 *
	 * @exception IllegalArgumentException if <code>source</code>
	 *     represents a number that is too large for an integer, if
	 *     it contains unrecognized characters.
	 */
	public int integerFromHexString(String source)
		throws IllegalArgumentException
	{
		// Verify valid input
		if(StringUtil.isNullEmptyOrBlank(source))
		{
			throw new IllegalArgumentException("Empty hexadecimal string");
		}
		
		// Remove prefix, if present
		source = source.toUpperCase();
		// The input is upper-cased first, so both the prefix and lowercase digits match, e.g.
		// "0xff" becomes "FF". The prefix is only stripped at the very start, before any
		// whitespace is skipped.
		if(source.startsWith(PREFIX))
		{
			source = source.substring(2);
		}
		
		// Translate into an integer
		int result = 0;
		int multiplier = 1;
		int significantCharacter = 0;
		// Digits are read from the right. Whitespace anywhere is ignored and does not count as a
		// digit.
		for(int i = source.length() - 1; i >= 0; i--)
		{
			char current = source.charAt(i);
			if(!Character.isWhitespace(current))
			{
				significantCharacter++;
				
				int value = Arrays.binarySearch(HexadecimalCodec.CHARACTERS, current);
				// The result must fit a positive int: the 8th significant digit may be at most 7,
				// and any digit past the 8th must be 0. So "7FFFFFFF" is accepted and "80000000"
				// is rejected. Extra leading zeros add nothing, since the multiplier has
				// overflowed to 0 by then (16^8 = 2^32).
				if((significantCharacter >= 8 && value > 7) || (significantCharacter > 8 && value > 0))
				{
					throw new IllegalArgumentException("Hexadecimal string is too big");
				}
				// binarySearch returns a negative index for a character not in the table.
				if(value < 0)
				{
					throw new IllegalArgumentException("Invalid character in hexadecimal string: " + current);
				}
				result += (value * multiplier);
				multiplier *= 16;
			}
		}
		
		return
			result;
	}
	
	/**
	 * Converts a hexadecimal string into a byte array that represents the
	 * binary data described in the hexadecimal string.
	 * 
	 * @param source The source string that contains hexadecimal data.
	 * 
	 * @return               The byte array described by <code>source</code>.
	 * 
	 * @exception IllegalArgumentException if <code>source</code> contains
	 *     an unrecognized character, or if it represents an odd number of
	 *     hexadecimal characters.
	 */
	public byte[] byteArrayFromHexString(String source)
		throws IllegalArgumentException
	{
		// Verify we have valid data
		if(StringUtil.isNullEmptyOrBlank(source))
		{
			// Input for which StringUtil.isNullEmptyOrBlank is true gives an empty array, not an
			// error.
			return
				new byte[0];
		}
		
		// Remove prefix, if present
		source = source.toUpperCase();
		if(source.startsWith(PREFIX))
		{
			source = source.substring(2);
		}
		
		// Translate into a byte array
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		Character lastChar = null;
		for(int i = 0; i < source.length(); i++)
		{
			char current = source.charAt(i);
			if(!Character.isWhitespace(current))
			{
				// Significant characters are paired in order, so whitespace may fall even inside a
				// pair: "4 1" gives the single byte 0x41.
				if(lastChar == null)
				{
					lastChar = current;
				}
				else
				{
					int highValue = Arrays.binarySearch(HexadecimalCodec.CHARACTERS, lastChar.charValue());
					if(highValue < 0)
					{
						throw new IllegalArgumentException("Invalid character in hexadecimal string: " + lastChar.charValue());
					}
					
					int lowValue = Arrays.binarySearch(HexadecimalCodec.CHARACTERS, current);
					if(lowValue < 0)
					{
						throw new IllegalArgumentException("Invalid character in hexadecimal string: " + current);
					}
					
					// For example "A5" gives (10 << 4) + 5 = 165, written as the byte 0xA5.
					result.write((highValue << 4) + lowValue);
					lastChar = null;
				}
			}
		}
		// A leftover single digit is rejected.
		if(lastChar != null)
		{
			throw new IllegalArgumentException("Source string can't have an odd number of significant characters: " + source);
		}
		
		return
			result.toByteArray();
	}
	
	/**
	 * Generates the hexadecimal string representation of the specified
	 * integer, padded to an even number of digits.  Zero is returned as "00".
	 * 
	 * @param source The integer to be converted to a hexadecimal string.
	 *  
	 * @return The hexadecimal string representation of <code>source</code>.
	 */
	public String toHexString(int source)
	{
		if(source == 0)
		{
			return "00";
		}
		
		StringBuilder sb = new StringBuilder();
		// For example 255 gives "FF", while 256 gives "100", which is padded to "0100".
		for(; source > 0; source >>= 4)
		{
			sb.insert(0, CHARACTERS[source & 15]);
		}
		if(sb.length() % 2 > 0) {
			sb.insert(0, "0");
		}
		
		return sb.toString();
	}
	
	/**
	 * Generates the hexadecimal string representation of the specified
	 * byte array.
	 * 
	 * @param source The byte array to be converted to a hexadecimal string.
	 *  
	 * @return The hexadecimal string representation of <code>source</code>.
	 */
	public String toHexString(byte[] source)
	{
		if(source == null
		|| source.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (byte chara : source) {
			// Masking with 240 before the shift keeps the sign bit out: byte -1 gives 240 >> 4 =
			// 15, so "FF".
			sb.append(CHARACTERS[(chara & 240) >> 4]);
			sb.append(CHARACTERS[(chara & 15)]);
		}
		return sb.toString();
	}
}
