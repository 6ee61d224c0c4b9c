/*
 * Sends a bare NOOP on the control connection, with sending and reply checks inherited from
 * FtpCommand; it takes no arguments and touches no command state.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

public class Noop extends FtpCommand {

    public Noop(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }
    
    protected String getCommand() {
        return "NOOP";
    }
}
