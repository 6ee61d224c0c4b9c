package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;

import java.nio.ByteBuffer;

/**
 * The Oftp2 representation of the Authenticate Challenge (AUCH) command. Command layout is as follows
 * <pre>
 * Length (bytes)	Data Type	Field Name	Description
 * 1	        CHAR	AUCHCMD	    The AUCH command character 'A' (41 hex)
 *
 * 2	        BINARY	AUCHCHLL	The length of the subsequent authentication question
 *                                  value field.
 *
 * x	        BINARY	AUCHCHAL	The authentication question value
 * </pre> <b>NOTE: The length value of the challenge varies from session to session and
 * cannot be determined other than by examination of the AUCHCHLL field.</b>
 */
public class AUCH extends OftpCommand {

    /**
     * The command character that this class represents
     */
    public static final String COMMAND_CHAR = "A";

    /**
     * Only AUCHCMD has a default. AUCHCHLL and AUCHCHAL stay null until setChallenge or
     * parseCommand runs, and until then getCommandLength and getCommandStream throw
     * NullPointerException.
     */
    private OftpCommandFields AUCHCMD = new OftpCommandAsciiField( "AUCHCMD", COMMAND_CHAR, 1 );
    private OftpCommandFields AUCHCHLL;
    private OftpCommandFields AUCHCHAL;

    /**
     * Create the command
     * 
     * @param version
     */
    public AUCH( int version ) {

    }

    public String getCommandChar() {
        return AUCHCMD.getUnformattedValue();
    }

    public int getChallengeLength() throws OftpCommandException {
        return OftpCommandUtil.parseBinaryByteNumber( AUCHCHLL.getFormattedValue() );
    }

    /**
     * Set the challenge value for the command
     * 
     * @param challenge
     */
    public void setChallenge( byte[] challenge ) {
        // AUCHCHLL is built from challenge.length, so the two fields always agree. For example, a
        // 16-byte challenge gives an AUCHCHLL that encodes 16.
        AUCHCHAL = new OftpCommandBinaryField( "AUCHCHAL", challenge );
        AUCHCHLL =
                new OftpCommandBinaryField( "AUCHCHLL",
                                            OftpCommandUtil.binaryEncodeTwoOctetValue( challenge.length ) );
    }

    /**
     * Get the challenge value
     */
    public byte[] getChallenge() throws OftpCommandException {
        return AUCHCHAL.getFormattedValue();
    }

    public void parseCommand( byte[] byteStream ) throws OftpCommandException {
        // An empty array fails here with ArrayIndexOutOfBoundsException, outside the try, so it is
        // not wrapped in OftpCommandException.
        if( byteStream[0] != (byte) 0x41 ) {
            throw new OftpCommandException( "The byte stream does not start with the AUCH command character: "
                    + OftpUtil.arrayToString( byteStream ) );
        }

        try {
            ByteBuffer in = ByteBuffer.wrap( byteStream );

            AUCHCMD = new OftpCommandAsciiField( "AUCHCMD", readValue( in, 1 ) );
            AUCHCHLL = new OftpCommandBinaryField( "AUCHCHLL", readValue( in, 2 ) );
            // The challenge length is read from AUCHCHLL, so AUCHCHLL must be assigned on the line
            // above before this read. A stream shorter than 3 plus that length underflows and is
            // wrapped below. Fields already read stay replaced, and bytes after the challenge are
            // ignored.
            AUCHCHAL = new OftpCommandBinaryField( "AUCHCHAL", readValue( in, getChallengeLength() ) );
        }
        catch( Exception e ) {
            throw new OftpCommandException( "Error parsing AUCH command stream", e );
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        // The buffer is sized to exactly the three fields. It is returned with its position at the
        // end, so a reader must flip or rewind it first.
        ByteBuffer command = ByteBuffer.allocate( getCommandLength() );

        command.put( AUCHCMD.getFormattedValue() );
        command.put( AUCHCHLL.getFormattedValue() );
        command.put( AUCHCHAL.getFormattedValue() );
        return command;
    }

    public int getCommandLength() {
        int size = 0;

        size += AUCHCMD.getSize();
        size += AUCHCHLL.getSize();
        size += AUCHCHAL.getSize();

        return size;
    }

    public String toString() {
        return "AUCH{" + "AUCHCMD=" + AUCHCMD + ", AUCHCHLL=" + AUCHCHLL + ", AUCHCHAL=" + AUCHCHAL + '}';
    }

    /**
     * Throws BufferUnderflowException if fewer than length bytes remain.
     */
    private byte[] readValue( ByteBuffer in, int length ) {
        byte[] value = new byte[length];
        in.get( value );
        return value;
    }
}
