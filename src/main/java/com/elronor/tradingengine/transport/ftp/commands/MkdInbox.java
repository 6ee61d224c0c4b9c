package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

/**
 * MKD [inbox value] command.
 */
public class MkdInbox extends FtpCommand {
	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 */
	public MkdInbox(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}
	
	@Override
	protected String getCommand() {
		return "MKD " + getSettings().getInboxDir();
	}
	
	/**
	 * Accepts success and error replies, since an error reply may mean the directory already exists
	 */
	@Override
	protected void checkReply() throws FtpReplyException {
		FtpReply reply = getReply();
        // Any 4xx or 5xx reply passes, whatever its cause; only 1xx and 3xx are rejected.
        if (!reply.isSuccessReply() && !reply.isErrorReply()) {
            throw new FtpReplyException(buildErrorMessage(
       				"Expected success or 5xx (directory already exists) reply from FTP server, but received:", reply));
        }
	}
	
	/**
	 * Checks if debounce and inbox directory creation opts are true,
	 * and the inbox directory is not blank, ".", or "./"
	 * 
	 * @return boolean
	 */
	@Override
	protected boolean shouldExecute() {
		String inboxDir = getSettings().getInboxDir();
		// All conditions must hold. "." and "./" name the current directory, so there is nothing
		// to create.
		return getSettings().useDebounce() &&
				getSettings().useInboxDir() &&
				!StringUtil.isNullEmptyOrBlank(inboxDir) &&
				!inboxDir.equals(".") &&
				!inboxDir.equals("./");
	}
}
