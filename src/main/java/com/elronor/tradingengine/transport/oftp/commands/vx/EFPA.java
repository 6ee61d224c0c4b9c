/*
 * Encodes and decodes a two-byte command: a one-character code followed by a single Y or N flag,
 * with the same layout whatever version is passed to the constructor.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

public class EFPA extends OftpCommand {

    // command character
    public final static String COMMAND_CHAR = "4";

    private OftpCommandFields EFPACMD;
    private OftpCommandFields EFPACD;

    public EFPA(int version) {
        EFPACMD = new OftpCommandAsciiField("EFPACMD", COMMAND_CHAR, 1);
    }

    public String getCommandChar() {
        return EFPACMD.getUnformattedValue();
    }
    public void setChangeDirectionRequested(boolean cd) {
        // The flag is stored as the character 'Y' for true and 'N' for false, one byte wide.
        char yesNo = cd ? 'Y' : 'N';
        EFPACD = new OftpCommandAsciiField("EFPACD", yesNo, 1);
    }

    public boolean isChangeDirectionRequested() {
        // Only an exact "Y" counts as true; "N", a lowercase "y" or any other byte reads as false,
        // and the flag must be set or parsed first.
        return EFPACD.getUnformattedValue().equals("Y") ? true : false;
    }

    /**
     * Reads exactly two bytes, code then flag; further bytes are ignored, and an array of only one
     * byte ends in the wrapped exception.
     */
    public void parseCommand(byte byteStream[]) throws OftpCommandException {
        if (byteStream[0] != '4') {
            throw new OftpCommandException("The byte stream does not start with the EFPA command character: " + OftpUtil.arrayToString(byteStream));
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            EFPACMD = new OftpCommandAsciiField("EFPACMD", readValue(buffer, 1));
            EFPACD = new OftpCommandAsciiField("EFPACD", readValue(buffer, 1));
        } catch (Exception e) {
            throw new OftpCommandException("Error parsing EFPA command stream", e);
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());
        command.put(EFPACMD.getFormattedValue());
        command.put(EFPACD.getFormattedValue());
        return command;
    }

    /**
     * Both fields are one byte wide, so the command length is 1+1 = 2 bytes.
     */
    public int getCommandLength() {
        int size = 0;
        size += EFPACMD.getSize();
        size += EFPACD.getSize();
        return size;
    }

    public String toString() {
        return "EFPA{" +
                "EFPACMD=" + EFPACMD +
                ", EFPACD=" + EFPACD +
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
