package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * The Oftp2 representation of the Change Direction (CD) command. Command layout is as follows
 * <pre>
 * FIELD NAME DATA TYPE    DESCRIPTION
 * CDCMD      CHAR   1      Default 'R' (52 hex)
 * </pre>
 */
public class CD extends OftpCommand {

    /**
     * The command character that this class represents
     */
    public static final String COMMAND_CHAR = "R";

    /**
     * This is the only field, so the command stream is just this character.
     */
    private OftpCommandFields CDCMD = new OftpCommandAsciiField( "CDCMD", COMMAND_CHAR, 1 );

    /**
     * Create the CD command
     * 
     * @param version
     */
    public CD( int version ) {

    }

    public String getCommandChar() {
        return CDCMD.getUnformattedValue();
    }

    public void parseCommand( byte[] byteStream ) throws OftpCommandException {
        // Only the first byte is checked. Nothing else is read and CDCMD keeps its default. An
        // empty array throws ArrayIndexOutOfBoundsException.
        if( byteStream[0] != (byte) 0x52 ) {
            throw new OftpCommandException( "The byte stream does not start with the CD command character: "
                    + OftpUtil.arrayToString( byteStream ) );
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        // The buffer is returned with its position at the end and is not flipped.
        ByteBuffer command = ByteBuffer.allocate( getCommandLength() );

        command.put( CDCMD.getFormattedValue() );
        return command;
    }

    public int getCommandLength() {
        int size = 0;

        size += CDCMD.getSize();

        return size;
    }

    public String toString() {
        return "CD{" + "CDCMD=" + CDCMD + '}';
    }
}
