package com.elronor.tradingengine.transport.oftp.commands;

import com.dalrolia.util.StringUtil;

/**
 * A field in an OFTP Command.
 */
public class OftpCommandField implements OftpConstants
{

	private String name;
	private char format;
	private char type;
	/**
	 * -1 means the size is not set yet. VARIABLE_LENGTH (-2) means the size is taken from the
	 * current value.
	 */
	private int size = -1;
	private String value;
	private byte[] binaryValue;
	private String encoding;

	public OftpCommandField(String name, char format, char type, int size, String value, String encoding)
	{
		this.name = name;
		this.format = format;
		this.type = type;
		this.size = size;
		this.value = value;
		this.encoding = encoding;
	}

	public OftpCommandField(String name, char format, char type, int size, String encoding)
	{
		this.name = name;
		this.format = format;
		this.type = type;
		this.size = size;
		this.encoding = encoding;
	}

	/**
	 * Default Constructor.
	 */
	public OftpCommandField()
	{
	}

	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return Returns the format.
	 */
	public char getFormat()
	{
		return format;
	}

	/**
	 * @param format
	 *            The format to set.
	 */
	public void setFormat(char format)
	{
		this.format = format;
	}

	/**
	 * @return Returns the type.
	 */
	public char getType()
	{
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(char type)
	{
		this.type = type;
	}

	/**
	 * @return Returns the size.
	 */
	public int getSize()
	{
		// special case if the size is currently set to varriable it needs to be
		// extracted from the value.
		if (size == -2)
		{
			// first check if the field is encoding type binary
			if (encoding.equals(OftpConstants.ENCODING_BINARY))
			{
				return binaryValue == null ? 0 : binaryValue.length;
			}
			else
				return value == null ? 0 : value.length();
		}
		else
			return size;
	}

	/**
	 * @param size
	 *            The size to set.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * @return Returns the encoding.
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * @param encoding
	 *            The encoding to set.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the raw value to set.
	 */
	public void setUnformattedValue(String value)
	{
		this.value = value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the raw value to set.
	 */
	public void setUnformattedValue(int value)
	{
		setUnformattedValue(Integer.toString(value));
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the raw value to set.
	 */
	public void setUnformattedValue(long value)
	{
		setUnformattedValue(Long.toString(value));
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the raw value to set.
	 */
	public void setUnformattedValue(char value)
	{
		setUnformattedValue(Character.toString(value));
	}

	/**
	 * Gets the unformatted value.
	 * 
	 * @return the unformatted value (could be <code>null</code> if it hasn't
	 *         been set).
	 */
	public String getUnformattedValue()
	{
		return value;
	}

	/**
	 * Gets the formatted value (encoded for protocol primitives).
	 * 
	 * @return the byte array containing the formatted value.
	 * @throws OftpCommandException
	 */
	public byte[] getFormattedValue() throws OftpCommandException
	{
		if (StringUtil.isNullEmptyOrBlank(encoding))
			throw new OftpCommandException("The field encoding is not set.");

		if (encoding.equals(OftpConstants.ENCODING_BINARY))
		{
			// Binary fields skip padding and charset encoding; an unset binary value is sent as
			// zero bytes.
			return formatValue(binaryValue);
		}
		else
			return StringUtil.encode(formatValue(value), encoding);
	}

	/**
	 * Sets the (protocol) formatted value. The protocol primitive will be
	 * decoded into its string equivalent.
	 * 
	 * @param value
	 *            the byte array representing the protocol primitive.
	 */
	public void setFormattedValue(byte[] value)
	{
		// The encoding must be set before decoding, or this throws a NullPointerException.
		if (encoding.equals(OftpConstants.ENCODING_BINARY))
		{
			binaryValue = value;
		}
		else if (!encoding.equals(OftpConstants.ENCODING_ISO646))
		{
			this.value = StringUtil.decode(value, encoding);
		}
		else
		{
			// strip out the padding according to the type of the field.
			String bufferString = StringUtil.decode(value, encoding);

			// Reverses the ISO 646 padding from formatValue: alphanumeric values are trimmed on
			// both sides, and any other type has its leading zeros removed.
			if (type == OftpConstants.TYPE_ALPHANUMERIC)
			{
				this.value = OftpCommandUtil.removeSpacePadding(bufferString);
			}
			else
			{
				this.value = OftpCommandUtil.removeZeroPadding(bufferString);
			}
		}
	}

	/**
	 * Returns the binary field value, or an empty array if it is not set.
	 * 
	 * @param value
	 *            the field value to format
	 */
	private byte[] formatValue(byte[] value)
	{
		return value == null ? new byte[0] : value;
	}

	/**
	 * Formatted the field value according its Type and Size.
	 * 
	 * @param value
	 *            the field value to format
	 * @throws OftpCommandException
	 */
	private String formatValue(String value) throws OftpCommandException
	{
		// assume that if we were passed the carriage return simply that we
		// should return that without padding.
		if (value != null && value.equals(CARRIAGE_RETURN))
		{
			return value;
		}
		// if we currently have a null value, set it to an empty string so that
		// it can be padded properly.
		else if (value == null)
		{
			value = "";
		}

		// Only ISO 646 fields are padded or length-checked. Other text encodings such as UTF-8 are
		// returned unchanged.
		if (!encoding.equals(OftpConstants.ENCODING_ISO646))
			return value;
		else
		{
			if (size == -1)
				throw new OftpCommandException("Can not set value without setting Size field first");

			if (value.length() > size)
				throw new OftpCommandException("The value: " + value + " is greater then the specified size: " + size);

			// Example: size 5 turns alphanumeric "AB" into "AB   " and numeric "42" into "00042".
			if (type == OftpConstants.TYPE_ALPHANUMERIC)
				return OftpCommandUtil.spacePadRight(value, size);
			else if (type == OftpConstants.TYPE_NUMERIC)
				return OftpCommandUtil.zeroPadLeft(value, size);
			else
				throw new OftpCommandException("Can not set value without setting Type field first");
		}
	}

	@Override
	public String toString()
	{
		return getUnformattedValue();
	}

}
