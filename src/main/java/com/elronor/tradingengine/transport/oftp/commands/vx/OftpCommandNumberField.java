package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

/**
 * Fixed-width decimal field, written as US-ASCII digits left-padded with zeros to its declared
 * size.
 */
public class OftpCommandNumberField
        implements OftpCommandFields
{
    private final String name;
    private final String value;
    private final int size;

    /**
     * For example, value 7 with size 2 is written as "07", and 100 with size 2 fails when
     * formatted.
     */
    public OftpCommandNumberField(String name, int value, int size)
    {
        this.name = name;
        this.value = Integer.toString(value);
        this.size = size;
    }
    public OftpCommandNumberField(String name, long value, int size)
    {
        this.name = name;
        this.value = Long.toString(value);
        this.size = size;
    }
    public OftpCommandNumberField(String name, String value, int size)
    {
        this.name = name;
        this.value = value;
        this.size = size;
    }

    /**
     * Parsing form. The size is the number of bytes read, and the value passes through
     * removeZeroPadding, so formatting pads it back to the same width.
     */
    public OftpCommandNumberField(String name, byte[] value)
    {
        this.name = name;
        this.size = value.length;
		String decodedValue = StringUtil.decode(value, "US-ASCII"); 
        this.value = OftpCommandUtil.removeZeroPadding(decodedValue);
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
     * Falls back to the raw value when it does not fit, so logging a field never throws.
     */
    @Override
    public String toString()
    {
        try
        {
            return formatValue(value);
        }catch(OftpCommandException e)
        {
            return value;
        }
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
     * @return The value left-padded with zeros to the field size, as
     *          US-ASCII bytes
     */
    @Override
    public byte[] getFormattedValue() throws OftpCommandException
    {
        return StringUtil.encode(formatValue(value), "US-ASCII"); 
    }

    private String formatValue(String value) throws OftpCommandException
    {
        // A null value is written as a field of zeros.
        if(value == null)
        {
            value = "";
        }
        // Longer values are rejected rather than truncated.
        if(value.length() > size)
        {
            throw new OftpCommandException("The value: " + value + " is greater then the specified size: " + size);
        }
        return OftpCommandUtil.zeroPadLeft(value, size);
    }

}
