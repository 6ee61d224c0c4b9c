/*
 * Maps a command byte from the wire to a new instance of the matching command class, passing the
 * version through unchanged. Each of the eighteen cases builds a fresh object, so nothing is
 * cached or shared between calls. The returned command holds only its default fields until it is
 * filled in. A byte that matches no case raises OftpCommandException instead of returning null.
 */
package com.elronor.tradingengine.transport.oftp.commands.vx;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;

import org.apache.log4j.Logger;

public class CommandFactory {

    private static final Logger logger = Logger.getLogger( "com.elronor.tradingengine.transport.oftp.commands.vx.CommandFactory" );
    
    public static OftpCommand getOftpCommand( byte command, int version ) throws OftpCommandException {
        OftpCommand com;
        // Concatenating a byte prints its decimal value, so 0x43 is logged as 67.
        logger.debug( "Finding Oftp command for characater: " + command );

        // Case values are the ASCII codes of each class's COMMAND_CHAR; for example, CDT's "C" is
        // 0x43 and AUCH's "A" is 0x41. The trailing comments give the same codes in decimal.
        switch( command ) {
            case 0x41: { //65
                com = new AUCH( version );
                break;
            }
            case 0x53: { //83
                com = new AURP( version );
                break;
            }
            case 0x52: { //82
                com = new CD( version );
                break;
            }
            case 0x43: { //67
                com = new CDT( version );
                break;
            }
            case 0x44: { //68
                com = new DATA( version );
                break;
            }
            case 0x34: { //52
                com = new EFPA( version );
                break;
            }
            case 0x35: { //53
                com = new EFNA( version );
                break;
            }
            case 0x54: {//84
                com = new EFID( version );
                break;
            }
            case 0x45: {//69
                com = new EERP( version );
                break;
            }
            case 0x46: {//70
                com = new ESID( version );
                break;
            }
            case 0x4e: {//78
                com = new NERP( version );
                break;
            }
            case 0x50: {//80
                com = new RTR( version );
                break;
            }
            case 0x32: {//50
                com = new SFPA( version );
                break;
            }
            case 0x33: {//51
                com = new SFNA( version );
                break;
            }
            case 0x48: {//72
                com = new SFID( version );
                break;
            }
            case 0x49: {//73
                com = new SSRM( version );
                break;
            }
            case 0x58: {//88
                com = new SSID( version );
                break;
            }
            case 0x4a: {//74
                com = new SECD( version );
                break;
            }
            // Java bytes are signed, so a wire byte of 0xFF reaches this branch and is reported as
            // -1.
            default: {
                throw new OftpCommandException( "Unknown Oftp Command: " + command );
            }
        }
        return com;
    }
}
