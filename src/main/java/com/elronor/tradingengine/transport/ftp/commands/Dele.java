package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

/**
 * DELE command.
 */
public class Dele extends FtpCommand {
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 */
	public Dele(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}
	
	@Override
	protected void validateParameters() throws FtpCommandException {
		super.validateParameters();
		
		if (StringUtil.isNullEmptyOrBlank(getCommandState().getHostFilePath())) {
			throw new FtpCommandException("Name of file to delete cannot be empty or null");
		}
	}
	
	@Override
	protected String getCommand() {
		return "DELE " + getCommandState().getHostFilePath();
	}	

	/**
	 * Overridden so that DELE is only executed when the command state
	 * requests a delete.
	 */
	@Override
	protected boolean shouldExecute() {
		// When false, FtpCommand.execute returns null and nothing is sent.
		return getCommandState().doDelete();
	}
	
	@Override
	protected void checkReply() throws FtpReplyException {
		FtpReply reply = getReply();
		
		// When sending, any 4xx or 5xx reply is accepted as well as 2xx, so a missing target file
		// does not fail the send; only 1xx and 3xx are rejected.
		if (getCommandState().isSend()) {
			if (!reply.isSuccessReply() && !reply.isErrorReply()) {
				FtpReplyException fre = new FtpReplyException(buildErrorMessage("Expected success (2xx) or 5xx (file not found) reply from FTP server, but received:", reply));
				fre.setResponseCode(reply.getReplyCode());
				throw fre;
			}
		} else {
			// When receiving, only 2xx passes. Unlike the base checkReply, there is no
			// file-not-found check.
			if (!reply.isSuccessReply()) {
				FtpReplyException fre = new FtpReplyException(buildErrorMessage("Expected success (2xx) reply from FTP server, but received:", reply));
				fre.setResponseCode(reply.getReplyCode());
				throw fre;
			}
		}
	}
}
