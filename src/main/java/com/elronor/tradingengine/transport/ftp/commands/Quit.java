/*
 * Sends QUIT to end the FTP session, with sending and reply checks inherited from FtpCommand; it
 * takes no arguments or settings.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

public class Quit extends FtpCommand {

    public Quit(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }
    
    protected String getCommand() {
        return "QUIT";
    }

}
