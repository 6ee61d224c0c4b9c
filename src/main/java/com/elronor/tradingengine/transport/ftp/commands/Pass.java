/*
 * Sends the login password as a PASS command, but only when a user name is configured, and accepts
 * an intermediate or a success reply. A 332 reply is recorded in the shared command state as
 * needing an account, so later steps can act on it.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;

public class Pass extends FtpCommand {

    public Pass(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }

    protected void validateParameters() throws FtpCommandException {
        super.validateParameters();
        // A null or empty password fails validation before anything is sent to the server.
        if(StringUtil.isNullOrEmpty(getSettings().getPassword())) {
            throw new FtpCommandException("FTP Password cannot be null or empty");
        }
    }
    
    protected String getCommand() {
        return "PASS " + getSettings().getPassword();
    }
    
    /**
     * A masked text stands in for the real password wherever the loggable form of the command is
     * used.
     */
    protected String getLoggableCommand() {
        return "PASS xxxx"; 
    }
    
    public FtpReply execute()  throws java.io.IOException, TransportException {
        // With no user name, PASS is skipped and null is returned, so callers must handle a null
        // reply.
        if(StringUtil.isNullEmptyOrBlank(getSettings().getUser())) {
            return null;
        }
        return super.execute();
    }

    /**
     * Overrides the default implementation to accept intermediate or success
     * reply codes.  A 332 reply code indicates that an account command is 
     * required and is recorded in the command state.
     */
     protected String checkReplyCode() throws FtpReplyException{

         // The flag is set before the code check, so it is recorded even though the check then
         // accepts the reply.
         if(getReply().getReplyCode().equals("332")) {
             getCommandState().setAccountNeeded(true);  
         }
         return super.checkForIntermediateOrSuccessReplyCode();
    }
}
