/*
 * Holds one text field of a command as a string and writes it out as UTF-8 bytes, with its size
 * counted in encoded bytes rather than characters.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

public class OftpCommandUTF8Field implements OftpCommandFields {

    private final String name;
    private final String value;
    /**
     * Byte count of the encoded value, fixed at construction; getSize reports it and formatValue
     * checks the value against it.
     */
    private final int    size;

    public OftpCommandUTF8Field(String name, String value) {
        this.name = name;
        this.value = value != null ? value : "";
        // A null value is stored as an empty string, so size is then the length of that empty
        // string's encoding.
        this.size = StringUtil.encode(this.value, "UTF-8").length;
    }

    public OftpCommandUTF8Field(String name, byte[] value) {
        this.name = name;
        // Size is taken from the raw bytes before decoding, so it matches what was read from the
        // wire.
        this.size = value.length;
        this.value = StringUtil.decode(value, "UTF-8");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public String getUnformattedValue() {
        return this.value;
    }

    @Override
    public byte[] getFormattedValue() throws OftpCommandException {
        return StringUtil.encode(formatValue(value), "UTF-8");
    }

    private String formatValue(String value) throws OftpCommandException {
        if (value == null) {
            value = "";
        }
        // Compares the character count with the byte size; for a value set through the String
        // constructor each character takes at least one encoded byte, so an unchanged value
        // passes.
        if (value.length() > this.size) {
            throw new OftpCommandException("The value: " + value + " is greater then the specified size: " + size);
        }
        return value;
    }
}
