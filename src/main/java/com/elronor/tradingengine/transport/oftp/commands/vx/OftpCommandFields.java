package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;

/**
 * One field of a command. Commands sum getSize to allocate their buffers, so getFormattedValue
 * must return exactly getSize bytes or building the command fails.
 */
interface OftpCommandFields
        extends OftpConstants
{
    /**
     * @return Returns the name of this command field
     */
    String getName();

    /**
     * The space reserved or expected for this field
     * @return The size
     */
    int getSize();

    /**
     * Returns the actual value stored for this field
     * @return The unformatted value for this field as a String.  
     */
    String getUnformattedValue();

    /**
     * Returns the base formatted value specified for this field
     * @return The formatted value for this field as a byte array.
     */
    byte[] getFormattedValue() throws OftpCommandException;

    /**
     * @return A string representation of this field
     */
    @Override
    String toString();
}
