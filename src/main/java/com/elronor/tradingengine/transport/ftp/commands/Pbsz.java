/*
 * Sends PBSZ 0 on an explicit-SSL session and expects a 200 reply. It is skipped when SSL is off
 * or implicit SSL is configured. A non-200 reply is still accepted when implicitBadSequenceIgnored
 * holds.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import org.apache.log4j.Logger;

public class Pbsz extends FtpCommand {
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.Pbsz");

    public Pbsz(FtpClientSettings settings, CommandState commandState,
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }

    protected String getCommand() {
        return "PBSZ 0";
    }

    protected String checkReplyCode() throws FtpReplyException{
    	FtpReply reply = getReply();
    	// Failure is reported by returning an error message rather than throwing; the empty string
    	// below means the reply was accepted.
    	if(!"200".equals(reply.getReplyCode()) && !implicitBadSequenceIgnored()) {
            return super.buildErrorMessage("Expected 200 reply code from FTP server, but received:", reply);
        }
    	// This is checked separately so that the tolerated case is logged even when the code was
    	// 200.
    	if (implicitBadSequenceIgnored()) {
    		logger.debug("Bad sequence of command ignored for " + getCommand() + " when using implicit SSL");
    	}
        return "";
    }

    protected boolean shouldExecute() {
        return (getSettings().isSSLEnabled() && !getSettings().isImplicitSSL());
    }
}
