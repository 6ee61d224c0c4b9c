package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Abstract FTP command.
 */
public abstract class FtpCommand extends AbstractFtpCommand {
	private static Logger logger = Logger.getLogger(FtpCommand.class.getName());
	
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 */
	public FtpCommand(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}
	
	/**
	 * File-not-found is checked first so that it surfaces as FileNotFoundException rather than a
	 * generic reply error.
	 */
	protected void checkReply() throws FtpReplyException, FileNotFoundException {
		// Check for indication of file not found
		checkForFileNotFoundReply(getReply());
		
		// Ensure appropriate success code was sent
		String errMsg = checkReplyCode();
		// An empty message means the reply code was acceptable.
		if (!errMsg.equals("")) {
			throw new FtpReplyException(errMsg);
		}
	}
	
	/**
	 * Check that reply code received was "2xx"
	 */
	protected String checkReplyCode() throws FtpReplyException {
		if (!getReply().isSuccessReply()) {
			return "Expected 2xx (success) reply from FTP server, but received: " + getReply() +
				"; command=" + getLoggableCommand();
		}
		
		return "";
	}
	
	/**
	 * Check that reply code received was "2xx" or "3xx"
	 */
	protected String checkForIntermediateOrSuccessReplyCode() throws FtpReplyException {
		FtpReply reply = getReply();
		if (!reply.isSuccessReply() && !reply.isIntermediateReply()) {
			return "Expected 2xx (success) or 3xx (intermediate) reply code from FTP server, " +
            	"but received: " + reply + "; command=" + getLoggableCommand();
		}
		
		return "";
	}	
	
	/**
	 * Check that reply code received was not "4xx" or "5xx"
	 */
	protected String checkForNonErrorReplyCode() throws FtpReplyException {
		if (getReply().isErrorReply()) {
			return "Received 4xx (transient) or 5xx (permanent) reply from FTP server: " + getReply() +
				"; command=" + getLoggableCommand();
		}
		
		return "";
	}
	
	/**
	 * Callers must handle null, which is returned when the command is skipped.
	 */
	@Override
	public FtpReply execute() throws IOException, TransportException {
		if (!shouldExecute()) {
			if (logger.isDebugEnabled()) {
                logger.debug("Skipping command because shouldExecute() is false: " + getClass().getName());
            }
            return null;
        }
		
		// Validation comes before sendCommand so that bad parameters never reach the server.
		// Reading must precede checking, since checkReply works on the stored reply.
		validateParameters();
		sendCommand();
		readReply();
		checkReply();
		
		return getReply();
	}
}
