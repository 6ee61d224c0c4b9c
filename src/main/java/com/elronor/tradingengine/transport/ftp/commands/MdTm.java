package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;

import java.io.IOException;

/**
 * MDTM command.
 */
public class MdTm extends FtpCommand {
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 */
	public MdTm(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}

	/**
	 * Returns "MDTM" followed by the file path
	 * 
	 * @return String
	 */
	@Override
	protected String getCommand() {
		// The path depends on direction: the temp path when sending, the host path when receiving.
		return "MDTM " + getCommandState().getSendOrReceiveFilePath();
	}
	
	/**
	 * Overridden since restartable servers are required for this command to work
	 */
	@Override
	public FtpReply execute() throws IOException, TransportException {
		CommandState commandState = getCommandState();
		// Skipped when the server is not restartable or the file is already known to be missing;
		// null means no MDTM value was obtained.
		if (!commandState.isRestartable() || commandState.fileNotFound()) {
			return null;
		}
		
		FtpReply reply;
		try {
			reply = super.execute();
		} catch (FileNotFoundException e) {
			return null;
		} catch (TransportException e) {
			commandState.setRestartable(false);
			return null;
		}
		
		// The trimmed reply description becomes the prefix of the receive temp file name.
		commandState.setMdTm(reply.getReplyDescription());
		
		return reply;
	}
}
