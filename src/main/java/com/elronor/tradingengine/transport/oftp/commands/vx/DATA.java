package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * The Oftp2 representation of the Data (DATA) command. Command layout is as follows
 * <pre>
 * FIELD NAME DATA TYPE    DESCRIPTION
 * DATACMD    CHAR   1      DATA command character 'D' (44 hex)
 * DATABUF    TEXT   -      Data buffer
 * </pre>
 * <b>NOTE: this class can not parse or build the command stream for the DATA command because
 * the data is split by subrecord headers.</b>
 */
public class DATA extends OftpCommand {

    /**
     * The command character that this class represents
     */
    public static final String COMMAND_CHAR = "D";

    private OftpCommandFields DATACMD = new OftpCommandAsciiField( "DATACMD", COMMAND_CHAR, 1 );
    private OftpCommandFields DATABUF;

    /**
     * Create the DATA command
     * 
     * @param version
     */
    public DATA( int version ) {

    }

    public String getCommandChar() {
        return DATACMD.getUnformattedValue();
    }

    /**
     * Set the data for the command that was sent in for the session
     * 
     * @param data
     */
    public void setData( byte[] data ) {
        DATABUF = new OftpCommandBinaryField( "DATABUF", data );
    }

    /**
     * Get the data for the session
     */
    public byte[] getData() throws OftpCommandException {
        return DATABUF.getFormattedValue();
    }

    /**
     * Returns the formatted bytes of the character, while getCommandChar returns the unformatted
     * string.
     */
    public byte[] getCommandCharacter() throws OftpCommandException {
        return DATACMD.getFormattedValue();
    }

    /**
     * Always throws, so DATA cannot be read back through the generic parse path.
     */
    public void parseCommand( byte[] byteStream ) throws OftpCommandException {
        throw new OftpCommandException( "DATA can not be parsed from a byte stream because of subrecord headers." );
    }

    /**
     * Always throws, even after setData.
     */
    public ByteBuffer getCommandStream() throws OftpCommandException {
        throw new OftpCommandException( "Command Stream can not be built without sub headers" );
    }

    public int getCommandLength() {
        int size = 0;

        size += DATACMD.getSize();
        // DATABUF is null until setData, so this throws NullPointerException before then. The
        // total counts only the command character and data, with no subrecord headers.
        size += DATABUF.getSize();

        return size;
    }

    public String toString() {
        return "DATA{" + "DATACMD=" + DATACMD + ", DATABUF=" + DATABUF + '}';
    }
}
