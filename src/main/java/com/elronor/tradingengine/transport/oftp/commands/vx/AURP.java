package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import java.nio.ByteBuffer;

/**
 * The Oftp2 representation of the Authenticate Reply (AURP) command. Command layout is as follows
 * <pre>
 * FIELD NAME DATA TYPE    DESCRIPTION
 * AURPCMD    CHAR   1      AURP command character 'S' (53 hex)
 * AURPRSP   BINARY   20    Answer to authentication question
 * </pre>
 */
public class AURP extends OftpCommand {

    /**
     * The command character that this class represents
     */
    public static final String COMMAND_CHAR = "S";

    /**
     * AURPRSP stays null until setResponse or parseCommand runs, so getCommandLength and
     * getCommandStream need one of them first.
     */
    private OftpCommandFields AURPCMD = new OftpCommandAsciiField( "AURPCMD", COMMAND_CHAR, 1 );
    private OftpCommandFields AURPRSP;

    /**
     * Create the AURP command
     * 
     * @param version
     */
    public AURP( int version ) {

    }

    public String getCommandChar() {
        return AURPCMD.getUnformattedValue();
    }

    /**
     * Set the response value to the authentication question
     * 
     * @param response
     */
    public void setResponse( byte[] response ) {
        // The length is not checked here, while parseCommand always reads 20 bytes.
        AURPRSP = new OftpCommandBinaryField( "AURPRSP", response );
    }

    /**
     * Get the response value to the authentication question
     */
    public byte[] getResponse() throws OftpCommandException {
        return AURPRSP.getFormattedValue();
    }

    public void parseCommand( byte[] byteStream ) throws OftpCommandException {
        // An empty array fails here with ArrayIndexOutOfBoundsException, outside the try.
        if( byteStream[0] != (byte) 0x53 ) {
            throw new OftpCommandException( "The byte stream does not start with the AURP command character: "
                    + OftpUtil.arrayToString( byteStream ) );
        }

        try {
            ByteBuffer in = ByteBuffer.wrap( byteStream );

            AURPCMD = new OftpCommandAsciiField( "AURPCMD", readValue( in, 1 ) );
            // The response is always read as exactly 20 bytes. A shorter stream underflows and is
            // wrapped below, and any extra bytes are ignored.
            AURPRSP = new OftpCommandBinaryField( "AURPRSP", readValue( in, 20 ) );
        }
        catch( Exception e ) {
            throw new OftpCommandException( "Error parsing AURP command stream", e );
        }
    }

    public ByteBuffer getCommandStream() throws OftpCommandException {
        // The buffer is returned with its position at the end and is not flipped.
        ByteBuffer command = ByteBuffer.allocate( getCommandLength() );

        command.put( AURPCMD.getFormattedValue() );
        command.put( AURPRSP.getFormattedValue() );
        return command;
    }

    public int getCommandLength() {
        int size = 0;

        size += AURPCMD.getSize();
        size += AURPRSP.getSize();

        return size;
    }

    public String toString() {
        return "AURP{" + "AURPCMD=" + AURPCMD + ", AURPRSP=" + AURPRSP + '}';
    }

    private byte[] readValue( ByteBuffer in, int length ) {
        byte[] value = new byte[length];
        in.get( value );
        return value;
    }
}
