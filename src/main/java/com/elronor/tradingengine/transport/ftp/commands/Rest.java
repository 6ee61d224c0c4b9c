package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * FTP REST command. This implements position-based
 * restartability using the FTP REST command.
 * 
 * Both uploads and downloads are supported.
 * 
 * This command is not sent unless the transfer is restartable,
 * the file was found, and the partial file size meets the
 * configured minimum restart size threshold.
 */
public class Rest extends FtpCommand {

	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.Rest");
    /**
     * Set on every execute; 0 means no REST is sent.
     */
    long restartPos;

    public Rest(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }
    
    protected String getCommand() {
        return "REST " + Long.toString(restartPos);
    }

    /**
     * Calculates the position at which data transfer should restart.
     * 
     * If a file is being received, this is the size of the partial
     * local temp file. If a file is being sent and there is already
     * a partial version on the host, this is the size of that partial
     * file on the host.
     * @return the restart position, or 0 if no restart should be attempted
     */
    private long getRestartPos() {
        CommandState commandState = getCommandState();
        // Restart applies only to restartable transfers whose file was found on the host.
        if(commandState.isRestartable() && !commandState.fileNotFound()) {
            long hostFileSize = commandState.getSizeBytes();
            if (commandState.isSend()) {
                // Sends smaller than the minimum restart size start from 0.
                if(commandState.getData().length() < getSettings().getRestartableMinBytes()) {
                    return 0;
                } else if(hostFileSize > commandState.getData().length()) {
                    logger.warn("Partial file on host is larger than file being sent; restart will not be attempted");
                    return 0;
                } else {
                    return hostFileSize;
                }
            } else {
                // For receives the minimum is checked against the host file size, but the restart
                // position comes from the local temp file.
                if(hostFileSize < getSettings().getRestartableMinBytes()) {
                    return 0;
                } else {
					File receiveTempFile = commandState.getReceiveTempFile();
					long localFileSize = receiveTempFile.length();
					// e.g. host 1000 bytes and local 1200 restarts from 0; local 600 sends "REST
					// 600".
					if(localFileSize > hostFileSize) {
                        logger.warn("Partial file in local temp directory is larger than file being received from host; restart will not be attempted");
                        return 0;
					} else {
						return localFileSize;
					}
                }
            }
        }
        return 0;
    }

    public FtpReply execute()  throws java.io.IOException, TransportException {
        restartPos = getRestartPos();
        // Recorded even when 0, so the command state never keeps a previous position.
        getCommandState().setRestartPos(restartPos);
        if(restartPos == 0) {
            return null;
        }
        try {
            FtpReply reply = super.execute();
            getCommandState().setRestartRequested(true);
            return reply;
        } catch(TransportException e) {
            getCommandState().setRestartable(false);
            return null;
        }
    }
    
    /**
     * Overrides the default implementation to successfully complete if the 
     * reply code is 350.
     */
     protected String checkReplyCode() throws FtpReplyException{
         // 350 is the only accepted reply; it means the server holds the position for the next
         // transfer command.
         if(!getReply().getReplyCode().equals("350")) {
             return buildErrorMessage("Expected 350 reply code from FTP server, but received:", getReply());  
         }
         return "";
    }
}
