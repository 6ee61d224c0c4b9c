package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Creates the configured pickup directory on the host one level at a time, so a nested path like
 * "abc/def" works even when "abc" does not exist yet.
 */
public class MkdPickup extends FtpCommand {
	private String currentCommand;
	public static final char IGNORE_ERROR_PREFIX = '@';
	public static final char COMMENT_PREFIX = '*';

    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.MkdPickup");

    public MkdPickup(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }
    
    /**
     * Until a level has been issued this is the whole pickup directory; afterwards it is the last
     * command text set by executeCurrentCommand().
     */
    protected String getCommand() {
    	return (this.currentCommand == null) ? ("MKD " + getSettings().getPickupDir()) : currentCommand;
    }
    
    /**
     * Creates each directory level of the specified path in turn, issuing one
     * MKD command per level (e.g. "abc", then "abc/def").
     * 
     * @return the reply to the last MKD command issued, or null if none was issued
     * @throws TransportException
     * @throws IOException
     */
    private FtpReply createMetadataDirs(String fullPath) throws TransportException, IOException {
    	// Only one trailing '/' is removed, so "abc/def/" is split into "abc" and "def".
    	int lastIndex = fullPath.length() -1;
    	if (lastIndex >= 0) {
    		if (fullPath.charAt(lastIndex) == '/') {
    			// Remove trailing '/'
    			fullPath = fullPath.substring(0, lastIndex);
    		}
    	}
    	StringBuilder path = new StringBuilder("");
    	String[] attrs = fullPath.split("/");
    	FtpReply reply = null;
    	
    	for (int i = 0; i < attrs.length; i++) {
    		if (0 != i) {
    			path.append("/");    			
    		}
    		path.append(attrs[i]);
    		// A leading '/' gives an empty first element, and this check skips sending MKD without
    		// an argument; "/abc" then sends "MKD /abc".
    		if (path.length() > 0) {
    			reply = executeCurrentCommand("MKD " + path.toString());
    		}
    	}
        return reply;
    }

    /**
     * Accepts either a success reply or a 5xx reply, since the directory
     * may already exist.
     */
    protected void checkReply() throws FtpReplyException {
        FtpReply reply = getReply();
        // A 5xx reply is accepted so an already existing level does not fail the command; only
        // replies that are neither success nor 5xx throw.
        if (!reply.isSuccessReply() && !reply.isErrorReply()) {
            throw new FtpReplyException(buildErrorMessage("Expected success or 5xx (directory already exists) reply from FTP server, but received:", reply));
        }
    }

    /**
     * Should only execute if there is a pickup dir other than the current directory.
     * @return true if there is a pickup dir, false otherwise.
     */
    protected boolean shouldExecute() {
    	String pickupDir = getSettings().getPickupDir();
        // "." and "./" name the current directory, so there is nothing to create.
        if (!StringUtil.isNullEmptyOrBlank(pickupDir) 
        		&& (!pickupDir.equals(".") && !pickupDir.equals("./")) ){
            return true;
        }
        return false;
    }

	protected FtpReply executeCurrentCommand (String command) throws java.io.IOException, TransportException {
		this.currentCommand = command.trim();
		boolean currentCommandIgnoreError = false;

		// The prefix is tested on the untrimmed text; '*' marks a comment that is logged and not
		// sent, and '@' is stripped before sending.
		switch (command.charAt(0)) {
			case COMMENT_PREFIX :
				logger.debug("User command comment: " + this.currentCommand);
				return null;
			case IGNORE_ERROR_PREFIX :
				currentCommandIgnoreError = true;
				this.currentCommand = command.substring(1).trim();
				break;
		}
		// getCommand() now returns currentCommand, so the level just set is what gets sent.
		FtpReply reply = super.execute();
		logger.debug("Reply to user command  (" + this.currentCommand + "): " + reply);
		return 	reply;
	}
/**
* Creates the full pickup directory (ex: abc/def - not just abc),
* one level at a time.
*
* @return FtpReply
*/
	public FtpReply execute ()
    throws java.io.IOException, TransportException {
		return createMetadataDirs(getSettings().getPickupDir());
    }
}
