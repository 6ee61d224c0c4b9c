package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.AbstractDataConnection;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;

/**
 * Abstract FTP data command.
 */
public abstract class FtpDataCommand extends AbstractFtpCommand {
	private AbstractDataConnection dataConnection;
	
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 * @param dataConnection the connection to the data socket
	 */
	public FtpDataCommand(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection,
			AbstractDataConnection dataConnection) {
		super(settings, commandState, controlConnection);
		this.dataConnection = dataConnection;
	}
	
	@Override
	protected void validateParameters() throws FtpCommandException {
		super.validateParameters();
		
		if (dataConnection == null) {
			throw new FtpCommandException("dataConnection cannot be null");
		}
	}
	
	/**
	 * Get the data connection
	 * 
	 * @return AbstractDataConnection
	 */
	public AbstractDataConnection getDataConnection() {
		return dataConnection;
	}
	
	/**
	 * Override if command needs other reply codes besides 1xx as successful.
	 * 
	 * Also, this is where an execute uses to determine whether a "preliminary"
	 * reply was received or not.
	 */
	protected void checkPreliminaryReply() throws FtpReplyException, FileNotFoundException {
		FtpReply reply = getReply();
		if (reply.isPreliminaryReply()) {
			return;
		}
		
		// check for indication for a file not found
		checkForFileNotFoundReply(reply);
		
		// no success indicators found, so throw
		throw new FtpReplyException("Expected 1xx (preliminary) reply from FTP server, but received: " + reply +
			"; command=" + getLoggableCommand());
	}
	
	/**
	 * Check for 2xx reply
	 */
	protected void checkCompletionReply() throws FtpReplyException, FileNotFoundException {
		FtpReply reply = getReply();
		if (reply.isSuccessReply()) {	
			return;
		}
		
		// check for indication for a file not found
		checkForFileNotFoundReply(reply);
		
		// not success reply and not a file not found, so throw
		throw new FtpReplyException("Expected 2xx (success) reply from FTP server, but received: " + reply +
			"; command=" + getLoggableCommand());
	}

	/**
	 * Unlike FtpCommand.execute, there is no shouldExecute check. The data connection is set up
	 * before the command is sent, so it is ready when the transfer starts after the 1xx reply.
	 */
	@Override
	public FtpReply execute() throws IOException, TransportException {
		validateParameters();
		dataConnection.connect(getCommandState());
		
		try {
			executeControlCommand();
		} catch (FileNotFoundException e) {
			dataConnection.close();
			throw e;
		} catch (FtpReplyException e) {
			dataConnection.close();
			throw e;
		} catch (IOException e) {
			dataConnection.close();
			throw e;
		}
		
		handleData();
		
		return getReply();
	}
	
	protected void executeControlCommand() throws TransportException, IOException {
		sendCommand();
		readReply();
		checkPreliminaryReply();
	}
	
	/**
	 * The data connection is always closed, even if the I/O fails. The final 2xx is read only
	 * after the close.
	 */
	protected void handleData() throws TransportException, IOException {
		try {
			dataConnection.waitForConnection();
			executeDataIo();
		} finally {
			dataConnection.close();
		}
		
		checkCompletion();
	}

	protected void checkCompletion() throws TransportException, IOException {
		readReply();
		checkCompletionReply();
	}

	protected abstract void executeDataIo() throws TransportException, IOException;
}
