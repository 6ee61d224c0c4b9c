/*
 * Encodes and decodes a command made of a one-character code followed by a record count and a unit
 * count, written as fixed-width numeric fields whose widths depend on whether isVersion20 holds.
 * Setters validate and store each count, parseCommand reads them back in the same order, and
 * getCommandLength sizes the buffer that getCommandStream fills.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

public class EFID extends OftpCommand {

    // command character
    public final static String COMMAND_CHAR = "T";

    private OftpCommandFields EFIDCMD;
    private OftpCommandFields EFIDRCNT;
    private OftpCommandFields EFIDUCNT;

    private int version;

    public EFID(int version) {
        EFIDCMD = new OftpCommandAsciiField("EFIDCMD", COMMAND_CHAR, 1);
        this.version = version;
    }

    public String getCommandChar() {
        return EFIDCMD.getUnformattedValue();
    }

    public void setRecordCount(long recordCount) throws OftpCommandException {
        // The upper bound is seventeen nines, the largest value that fits the 17-digit version-20
        // field; a negative count is refused with an exception.
        if ((recordCount >= 0) && (recordCount <= 99999999999999999L)) {
            // This width must match what parseCommand reads: 17 digits in the version-20 layout,
            // else 9 for records and 12 for units.
            int fldsize = (isVersion20(version) ? 17 : 9);
            EFIDRCNT = new OftpCommandNumberField("EFIDRCNT", recordCount, fldsize);
        } else {
            throw new OftpCommandException("Record Count is invalid: " + recordCount);
        }
    }

    public long getRecordCount() {
        // Parses the stored digits back to a long; the count must have been set or parsed first,
        // or the field is still null.
        return Long.parseLong(EFIDRCNT.getUnformattedValue());
    }

    public void setUnitCount(long unitCount) throws OftpCommandException {
        if ((unitCount >= 0) && (unitCount <= 99999999999999999L)) {
            int fldsize = (isVersion20(version) ? 17 : 12);
            EFIDUCNT = new OftpCommandNumberField("EFIDUCNT", unitCount, fldsize);
        } else {
            throw new OftpCommandException("Unit Count is invalid: " + unitCount);
        }
    }

    public long getUnitCount() {
        return Long.parseLong(EFIDUCNT.getUnformattedValue());
    }

    public void parseCommand(byte[] byteStream) throws OftpCommandException {
        if (byteStream[0] != 'T') {
            throw new OftpCommandException("The byte stream does not start with the EFID command character: " + OftpUtil.arrayToString(byteStream));
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            EFIDCMD = new OftpCommandAsciiField("EFIDCMD", readValue(buffer, 1));
            // Widths follow the same order the setters use, so 1+17+17 = 35 bytes are consumed in
            // the version-20 layout and 1+9+12 = 22 otherwise. A shorter array ends in the wrapped
            // exception.
            int fldsize = (isVersion20(version) ? 17 : 9);
            EFIDRCNT = new OftpCommandNumberField("EFIDRCNT", readValue(buffer, fldsize));
            fldsize = (isVersion20(version) ? 17 : 12);
            EFIDUCNT = new OftpCommandNumberField("EFIDUCNT", readValue(buffer, fldsize));
        } catch (Exception e) {
            throw new OftpCommandException("Error parsing EFID command stream", e);
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());
        command.put(EFIDCMD.getFormattedValue());
        command.put(EFIDRCNT.getFormattedValue());
        command.put(EFIDUCNT.getFormattedValue());
        return command;
    }

    public int getCommandLength() {
        int size = 0;
        size += EFIDCMD.getSize();
        size += EFIDRCNT.getSize();
        size += EFIDUCNT.getSize();
        return size;
    }

    public String toString() {
        return "EFID{" +
                "EFIDCMD=" + EFIDCMD +
                ", EFIDRCNT=" + EFIDRCNT +
                ", EFIDUCNT=" + EFIDUCNT +
                '}';
    }

    /**
     * Read value from a byte buffer
     */
    private byte[] readValue(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }

}
