/*
 * Sends PWD and saves the reply description in the shared command state as the working-directory
 * text, so later commands can read it.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;

import java.io.IOException;

public class Pwd extends FtpCommand {
    public Pwd(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }

    protected String getCommand() {
        return "PWD";
    }

    public FtpReply execute()  throws java.io.IOException, TransportException {
        FtpReply reply = super.execute();
        // The whole description is stored without parsing, so any quotes or extra server text are
        // kept.
        getCommandState().setPwdDir(reply.getReplyDescription());
        return reply;
    }
}
