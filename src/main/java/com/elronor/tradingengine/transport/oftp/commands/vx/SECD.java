/*
 * Models the one-byte SECD command, the character J alone, writing it for sending and checking it
 * when received.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

public class SECD extends OftpCommand {

    public static final String    COMMAND_CHAR    = "J";

    /**
     * Sole field of the message; getCommandChar reads J back from it.
     */
    private OftpCommandFields SECDCMD      = new OftpCommandAsciiField("SECDCMD", COMMAND_CHAR, 1);


    /**
     * Version is ignored because the message is a single byte in every version.
     */
    public SECD(int version) {
        //Do Nothing
    }

    public String getCommandChar() {
        return SECDCMD.getUnformattedValue();
    }

    @Override
    public void parseCommand(byte[] byteStream) throws OftpCommandException {
        // Any array whose first byte is J is accepted whatever follows; an empty one fails with
        // ArrayIndexOutOfBoundsException, not OftpCommandException.
        if (byteStream[0] != 'J')
            throw new OftpCommandException("The byte stream does not start with the SECD command character: " + OftpUtil.arrayToString(byteStream));
    }

    @Override
    public ByteBuffer getCommandStream() throws OftpCommandException {
        // Returned with its position equal to its one-byte capacity, so callers flip it before
        // reading from it.
        ByteBuffer command = ByteBuffer.allocate(getCommandLength());

        command.put(SECDCMD.getFormattedValue());

        return command;
    }

    @Override
    public int getCommandLength() {
        int size = 0;

        size += SECDCMD.getSize();

        return size;
    }

    @Override
    public String toString() {
        return "SECD{" +
                "SECDCMD=" + SECDCMD +
                '}';
    }
}
