package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

/**
 * Fixed-width text field, written as US-ASCII right-padded with spaces to its declared size.
 */
public class OftpCommandAsciiField
        implements OftpCommandFields
{
    private final String name;
    private final String value;
    private final int size;

    public OftpCommandAsciiField(String name, String value, int size)
    {
        this.name = name;
        this.value = value;
        this.size = size;
    }

    public OftpCommandAsciiField(String name, char value, int size)
    {
        this.name = name;
        this.value = String.valueOf(value);
        this.size = size;
    }
    /**
     * Parsing form. The size is the number of bytes read, and the value passes through
     * removeSpacePadding, so formatting pads it back to the same width.
     */
    public OftpCommandAsciiField(String name, byte[] value)
    {
        this.name = name;
        this.size = value.length;
		String decodedValue = StringUtil.decode(value, "US-ASCII");
        this.value = OftpCommandUtil.removeSpacePadding(decodedValue);
    }
    /**
     * @return Returns the name.
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @return Returns the size.
     */
    @Override
    public int getSize()
    {
        return size;
    }

    /**
     * @return The string value
     */
    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Returns the actual value stored for this field
     * @return The unformatted value for this field as a String.  
     */
    @Override
    public String getUnformattedValue()
    {
        return value;
    }

    /**
     * Returns the base formatted value specified for this field
     * @return The value right-padded with spaces to the field size, as
     *          US-ASCII bytes
     */
    @Override
    public byte[] getFormattedValue() throws OftpCommandException
    {
		return StringUtil.encode(formatValue(value), "US-ASCII"); 
    }

    private String formatValue(String value) throws OftpCommandException
    {
        // A null value is written as a field of spaces.
        if(value == null)
        {
            value = "";
        }
        // the carriage return terminator is written as is, without padding
        if(value.equals("\r"))
        {
            return value;
        }
        // Longer values are rejected rather than truncated. For example, seven characters in a
        // six-byte field throws.
        if(value.length() > size)
        {
            throw new OftpCommandException("The value: " + value + " is greater then the specified size: " + size);
        }
        // For example, "AB" with size 6 becomes "AB" followed by four spaces.
        return OftpCommandUtil.spacePadRight(value, size);
    }

}
