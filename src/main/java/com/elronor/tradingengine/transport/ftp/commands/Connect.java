package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

import java.io.IOException;

/**
 * Allows connecting to the FTP server when it is not yet
 * guaranteed that a connection is established.
 * As a command-oriented class, this makes it easier to
 * treat this consistently with the other FTP commands.
 */
public class Connect extends FtpCommand {
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 */
	public Connect(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}
	
	/**
	 * Nothing is sent, but FtpCommand.execute still reads and checks a reply, so this consumes the
	 * reply the server sends on connecting.
	 */
	@Override
	protected void sendCommand() throws IOException {
		// noop
	}
	
	/**
	 * There is no command text because nothing is sent.
	 */
	@Override
	protected String getCommand() {
		return null;
	}
}
