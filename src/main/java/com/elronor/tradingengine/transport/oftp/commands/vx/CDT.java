/*
 * Converts the CDT command between field objects and raw bytes: a one-byte command character
 * followed by a two-byte reserved field, three bytes in all with the defaults. parseCommand first
 * checks the leading byte, then reads both fields in wire order and replaces the defaults.
 * getCommandLength sizes the buffer that getCommandStream fills in that same order.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * The Oftp2 representation of the CDT command. Command layout is as follows
 * <pre>
 * FIELD NAME DATA TYPE    DESCRIPTION
 * CDTCMD     CHAR   1      Default 'C' (43 hex)
 * CDTRSV1    CHAR   2      Reserved for future use
 * </pre>
 */
public class CDT extends OftpCommand {

    /**
     * The command character that this class represents
     */
    public static final String COMMAND_CHAR = "C";

    private OftpCommandFields CDTCMD = new OftpCommandAsciiField( "CDTCMD", COMMAND_CHAR, 1 );
    /**
     * The defaults hold only for a command built locally; parseCommand overwrites both fields with
     * the received bytes.
     */
    private OftpCommandFields CDTRSV1 = new OftpCommandAsciiField( "CDTRSV1", " ", 2 );

    /**
     * Create the CDT command
     * 
     * @param version
     */
    public CDT( int version ) {

    }

    public String getCommandChar() {
        return CDTCMD.getUnformattedValue();
    }

    public void parseCommand( byte[] byteStream ) throws OftpCommandException {
        // Only the first byte is checked here, and outside the try, so an empty array raises
        // ArrayIndexOutOfBoundsException unwrapped.
        if( byteStream[0] != (byte) 0x43 ) {
            throw new OftpCommandException( "The byte stream does not start with the CDT command character: "
                    + OftpUtil.arrayToString( byteStream ) );
        }

        // A stream shorter than three bytes makes ByteBuffer.get throw BufferUnderflowException,
        // which is rewrapped below; bytes past the third are ignored.
        try {
            ByteBuffer in = ByteBuffer.wrap( byteStream );
            CDTCMD = new OftpCommandAsciiField( "CDTCMD", readValue( in, 1 ) );
            CDTRSV1 = new OftpCommandAsciiField( "CDTRSV1", readValue( in, 2 ) );
        }
        catch( Exception e ) {
            throw new OftpCommandException( "Error parsing CDT command stream", e );
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        // After the puts the position equals the capacity, so a reader must flip or rewind the
        // returned buffer first.
        ByteBuffer command = ByteBuffer.allocate( getCommandLength() );

        command.put( CDTCMD.getFormattedValue() );
        command.put( CDTRSV1.getFormattedValue() );

        return command;
    }

    public int getCommandLength() {
        int size = 0;

        size += CDTCMD.getSize();
        size += CDTRSV1.getSize();

        return size;
    }

    public String toString() {
        return "CDT{" + "CDTCMD=" + CDTCMD + ", CDTRSV1=" + CDTRSV1 + '}';
    }

    /**
     * Each call advances the buffer's position by length, which is how consecutive calls walk the
     * fields in order.
     */
    private byte[] readValue( ByteBuffer in, int length ) {
        byte[] value = new byte[length];
        in.get( value );
        return value;
    }
}
