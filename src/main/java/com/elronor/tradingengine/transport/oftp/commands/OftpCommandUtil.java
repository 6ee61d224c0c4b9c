package com.elronor.tradingengine.transport.oftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.oftp.OftpUtil;

import java.util.regex.Pattern;

/**
 * This class provides static methods for OftpCommands.
 * 
 */
public class OftpCommandUtil
{
	/**
	 * Pads on the right with spaces so the final string is at least the size
	 * specified. If value is equal to size, value is returned unmodified.
	 * 
	 * @param value
	 *            String to be space padded
	 * @param size
	 *            - resulting size of the padded string
	 * @return the space padded version of value
	 */
	public static String spacePadRight(String value, int size)
	{
		// already padded
		if (value.length() == size)
			return value;

		// pad, treating blank values as empty
		StringBuilder paddedText = StringUtil.isNullEmptyOrBlank(value) ? new StringBuilder(size) : new StringBuilder(value);
		if (paddedText.length() < size)
		{
			int remainingSpace = size - paddedText.length();
			for (int i = 0; i < remainingSpace; i++)
				paddedText.append(' ');
		}
		return paddedText.toString();
	}

	/**
	 * Pads on the left with zeros so the final value is at least the size
	 * specified. If value is equal to size, value is returned unmodified.
	 * 
	 * @param value
	 *            String to be zero column padded
	 * @param size
	 *            - resulting size of the padded string
	 * @return the zero pad left version of value
	 */
	public static String zeroPadLeft(String value, int size)
	{
		// already padded
		if (value.length() == size)
			return value;

		// pad, treating blank values as empty
		StringBuilder paddedText = StringUtil.isNullEmptyOrBlank(value) ? new StringBuilder(size) : new StringBuilder(value);
		if (paddedText.length() < size)
		{
			int remainingSpace = size - paddedText.length();
			for (int i = 0; i < remainingSpace; i++)
				paddedText.insert(0, '0');
		}
		return paddedText.toString();
	}

	/**
	 * Removes any leading zero characters. However, if there is at least one
	 * non-zero value in the string, the string will not be zero length.
	 * 
	 * @param value
	 *            String to remove the leading zero from
	 */
	public static String removeZeroPadding(String value)
	{
		// loop until no more padding remains
		while (value.length() > 1 && value.charAt(0) == '0')
			value = value.substring(1, value.length());

		return value;
	}

	/**
	 * Removes any space padding, whether leading or trailing. If the value
	 * consists only of spaces, it will be zero length.
	 * 
	 * @param value
	 *            String to remove the space padding from
	 */
	public static String removeSpacePadding(String value)
	{
		// trim uses the c0 set of chars, which includes space, tab, etc.
		return value.trim();
	}

	/**
	 * Returns the specified range of a Byte Array.
	 * 
	 * @param array
	 *            Byte Array to copy from
	 * @param start
	 *            beginning index, inclusive
	 * @param end
	 *            ending index, exclusive
	 * @return the sub Byte Array
	 */
	public static byte[] subByteArray(byte[] array, int start, int end)
	{
		// Checked before the range test, so equal indices return an empty array even when both lie
		// outside the array.
		if (start == end)
			return new byte[0];

		if ((start < 0) || (start > array.length) || (start > end) || (end > array.length))
			throw new IllegalArgumentException("Invalid Byte Array Parsing: Array.length=" + array.length + ";start=" + start + ";end=" + end);

		byte[] results = new byte[end - start];
		System.arraycopy(array, start, results, 0, end - start);
		return results;
	}

	/**
	 * Binary encodes a two octet number.
	 * 
	 * @param value
	 *            the number to encode
	 * @return the encoded representation of the specified number.
	 */
	public static byte[] binaryEncodeTwoOctetValue(int value)
	{
		// Big-endian, high octet first, e.g. 300 gives {0x01, 0x2C}. Bits above 16 are dropped.
		byte[] encodedValue = { (byte) ((value >>> 8) & 0xff), (byte) (value & 0xff) };
		return encodedValue;
	}

	/**
	 * Binary encodes a three octet number.
	 * 
	 * @param value
	 *            the number to encode
	 * @return the encoded representation of the specified number.
	 */
	public static byte[] binaryEncodeThreeOctetValue(int value)
	{
		// Big-endian, e.g. 70000 (0x011170) gives {0x01, 0x11, 0x70}. Bits above 24 are dropped.
		int one = (value >>> 16) & 0xff;
		int two = (value >>> 8) & 0xff;
		int three = value & 0xff;
		byte[] encodedValue = { (byte) one, (byte) two, (byte) three };
		return encodedValue;
	}

	/**
	 * Parses an integer from a byte array that represents a binary encoded
	 * value.
	 * 
	 * @param value
	 *            the two or three octet binary encoded number
	 * @return the parsed number, or 0 for any other length.
	 */
	public static int parseBinaryByteNumber(byte[] value)
	{
		int num = 0;
		// Bytes are widened as unsigned so a high bit is not sign-extended, e.g. {0x01, 0x2C}
		// gives 300. Any other length yields 0.
		if (value.length == 3)
			num = (OftpUtil.getUnsignedByte(value[0]) << 16) | (OftpUtil.getUnsignedByte(value[1]) << 8) | OftpUtil.getUnsignedByte(value[2]);
		else if (value.length == 2)
			num = (OftpUtil.getUnsignedByte(value[0]) << 8) | OftpUtil.getUnsignedByte(value[1]);

		return num;
	}

	/**
	 * Parses an integer from a byte array that represents a string value.
	 * 
	 * @param value
	 *            the bytes of the number's string form
	 * @return the parsed number.
	 */
	public static int parseByteNumber(byte[] value)
	{
		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(StringUtil.decode(value));
	}

	private static Pattern illegalCharacterPattern = Pattern.compile("[^0-9A-Z/\\-\\.&\\(\\)]");

	public static String convertIllegalCharacters(String initialValue)
	{
		// The ready message is exempt because its spaces would otherwise be replaced. Null or
		// blank input is returned unchanged.
		if (StringUtil.isNullEmptyOrBlank(initialValue) || "ODETTE FTP READY".equals(initialValue))
			return initialValue;

		// Input is uppercased first, then each character outside 0-9, A-Z, / - . & ( ) becomes
		// '.', e.g. "ab c" gives "AB.C".
		return illegalCharacterPattern.matcher(initialValue.toUpperCase()).replaceAll(".");
	}
}
