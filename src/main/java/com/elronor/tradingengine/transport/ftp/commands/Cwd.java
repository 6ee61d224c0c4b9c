package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

/**
 * CWD command.
 */
public class Cwd extends FtpCommand {
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 */
	public Cwd(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}
	
	@Override
	protected void validateParameters() throws FtpCommandException {
		super.validateParameters();
		
		// Checked here because getCommand calls length() on the value without a null check.
		if (StringUtil.isNullEmptyOrBlank(getCommandState().getCwdDir())) {
			throw new FtpCommandException("Working directory argument for CWD cannot be empty");
		}
	}
	
	@Override
	protected String getCommand() {
		String dir = getCommandState().getCwdDir();
		// Drops one trailing slash, but a lone "/" is kept so the root stays addressable; "/in/"
		// becomes "CWD /in".
		if (dir.length() > 1 && dir.endsWith("/")) {
			dir = dir.substring(0, dir.length()-1);
		}
		
		return "CWD " + dir;
	}
}
