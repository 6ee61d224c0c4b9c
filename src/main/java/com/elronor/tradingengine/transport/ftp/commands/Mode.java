/*
 * Sends the FTP MODE command and inherits sending and reply checks from FtpCommand unchanged.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

public class Mode extends FtpCommand {

    public Mode(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }
    
    protected String getCommand() {
        // The configured mode supplies its own protocol argument, which follows a single space.
        return "MODE " + getSettings().getMode().getProtocolArg();
    }

}
