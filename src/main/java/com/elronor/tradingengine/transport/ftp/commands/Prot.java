/*
 * Sends PROT P to ask for a protected data channel on an explicit-SSL session and expects a 200
 * reply. The command is skipped when SSL is off or implicit SSL is configured. A non-200 reply is
 * tolerated when implicitBadSequenceIgnored holds, and that case is only logged at debug level.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import org.apache.log4j.Logger;

public class Prot extends FtpCommand {
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.Prot");

    public Prot(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }

    protected String getCommand() {
        return "PROT P";
    }

    protected String checkReplyCode() throws FtpReplyException{
    	FtpReply reply = getReply();
    	// A mismatch returns an error message instead of throwing; the empty string at the end
    	// means the reply was accepted.
    	if(!"200".equals(reply.getReplyCode()) && !implicitBadSequenceIgnored()) {
            return super.buildErrorMessage("Expected 200 reply code from FTP server, but received:", reply);
        }
    	// Checked on its own so that the tolerated case is logged whether or not the code was 200.
    	if (implicitBadSequenceIgnored()) {
    		logger.debug("Bad sequence of command ignored for " + getCommand() + " when using implicit SSL");
    	}
        return "";
    }

    /**
     * This command should only execute if SSL is enabled and there is no implicit SSL setting
     */
    protected boolean shouldExecute() {
        return (getSettings().isSSLEnabled() && !getSettings().isImplicitSSL());
    }
}
