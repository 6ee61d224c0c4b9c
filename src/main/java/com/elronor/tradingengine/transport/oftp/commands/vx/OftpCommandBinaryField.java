package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

/**
 * Variable-length raw bytes. The size is always the length of the array given, so a null array
 * fails in the constructor with NullPointerException.
 */
public class OftpCommandBinaryField
        implements OftpCommandFields
{
    private final String name;
    private final byte[] value;
    private final int size;

    /**
     * The array is kept without copying, so later changes to it change what is written.
     */
    public OftpCommandBinaryField(String name, byte[] value)
    {
        this.name = name;
        this.size = value.length;
        this.value = value;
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
        return OftpUtil.arrayToString(value);
    }

    /**
     * Returns the actual value stored for this field
     * @return The unformatted value for this field as a String.  
     */
    @Override
    public String getUnformattedValue()
    {
        // Rendered through OftpUtil.arrayToString, the same as toString, not decoded as text.
        return OftpUtil.arrayToString(value);
    }

    /**
     * Returns the base formatted value specified for this field
     * @return The formatted value for this field as a byte array. If 
     *          the value for this field is null then an empty byte 
     *          array is returned
     */
    @Override
    public byte[] getFormattedValue() throws OftpCommandException
    {
        return value == null ? new byte[0] : value;
    }
}
