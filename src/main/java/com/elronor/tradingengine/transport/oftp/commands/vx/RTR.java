/*
 * Models the one-byte RTR command, whose whole wire form is the character P; it builds that byte
 * for sending and checks it on receipt.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * Ready To Receive
 */
public class RTR extends OftpCommand {


    public static final String    COMMAND_CHAR    = "P";

    /**
     * The only field; its value is the command character, so getCommandChar returns P.
     */
    private             OftpCommandFields RTRCMD      = new OftpCommandAsciiField("RTRCMD", COMMAND_CHAR, 1);

    /**
     * The version is not stored, as the layout is the same single byte for every version.
     */
    public RTR(int version) {
        //Do Nothing
    }

    @Override
    public String getCommandChar() {
        return RTRCMD.getUnformattedValue();
    }

    @Override
    public void parseCommand(byte[] byteStream) throws OftpCommandException {
        // Only the first byte is checked and the rest of the array is ignored; an empty array
        // throws ArrayIndexOutOfBoundsException rather than OftpCommandException.
        if (byteStream[0] != 'P')
            throw new OftpCommandException("The byte stream does not start with the RTR command character: " + OftpUtil.arrayToString(byteStream));
    }

    @Override
    public ByteBuffer getCommandStream() throws OftpCommandException {
        // The buffer is sized from getCommandLength, one byte, and is returned with its position
        // at the end, so a reader must flip it first.
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());

        command.put(RTRCMD.getFormattedValue());

        return command;
    }

    @Override
    public int getCommandLength() {
        int size = 0;

        size += RTRCMD.getSize();

        return size;
    }

    @Override
    public String toString() {
        return "RTR{" +
                "RTRCMD=" + RTRCMD +
                '}';
    }
}
