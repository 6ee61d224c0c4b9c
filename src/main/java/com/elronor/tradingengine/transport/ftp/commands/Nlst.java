package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.AbstractDataConnection;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;
import com.elronor.util.LineInputStream;
import com.elronor.util.file.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lists names in the list directory over the data connection and stores them in the command state.
 */
public class Nlst extends FtpDataCommand {
    private static Logger logger = Logger.getLogger(Nlst.class);
    private static Logger sLogger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");

    /**
     * Set when the server answers NLST with a success reply instead of a preliminary one; no data
     * is then read and no second reply is awaited.
     */
    boolean prematureCompletion = false;

    public Nlst(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection, AbstractDataConnection dataConnection) {
        super(settings, commandState, controlConnection, dataConnection);
        // Starts from an empty list, so the command state never holds a stale listing when nothing
        // is read.
        if(null != commandState) {
            commandState.setFileList(new String[0]);
        }
    }
    
    
    protected String getCommand() {
        String listDir = getCommandState().getListDir();
        // A null or blank list directory sends a bare "NLST", which lists the current directory.
        listDir = StringUtil.isNullEmptyOrBlank(listDir) ? "" : " " + listDir; 
        return "NLST" + listDir;
    }

    /**
     * Retrieves a list of files contained in the FTP host's current
     * working directory and stores it in the CommandState.
     */
    protected void executeDataIo() throws TransportException, java.io.IOException  {
            getCommandState().setFileList(retrieveFileList());
    }
    
    /**
     * Retrieves a list of files contained in the FTP host's current
     * working directory.
     * Each element in the list is the name of a file contained in 
     * the host's current working directory, without any leading path.
     * @return a list of all files in the host's current working directory
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "OS_OPEN_STREAM", justification = "the InputStream is retrieved and not managed by us, it should not get closed.  see AbstractFtpCommand.readReply()")
    protected String[] retrieveFileList() throws java.io.IOException  {

        List<String> tempList = new ArrayList<String>();
        String fileCand = null;
        String fileListVal = null;
        
        // After premature completion the data stream is not read and an empty array is returned.
        if(!isPrematureCompletion()) {
            InputStream is = getDataConnection().getInputStream();
            LineInputStream lis = new LineInputStream(is, 1024);
            do {
                fileCand=lis.readLine();
                if (logger.isDebugEnabled()) {
                    logger.debug(fileCand == null ? "<end of file list>" :"file: " + fileCand);
                } else if (sLogger.isDebugEnabled()) {
                    sLogger.debug(fileCand == null ? "<end of file list>" :"file: " + fileCand);
                }
                // A null line marks the end of the data stream.
                if(null == fileCand) {
                    break;
                }
                /* Strip any path and add the name to the list.
                 */
                fileListVal = FileUtil.getName (fileCand, '/');
                if (logger.isDebugEnabled()) {
                    logger.debug("NLST Adding filename to list: " + fileListVal);
                }
                tempList.add(fileListVal);
            } while(true);
        }
        
        String[] fileList = new String[tempList.size()];
        fileList = tempList.toArray(fileList);
        return fileList;

    }
	
    /**
     * Check for a reply from the FTP server indicating that the file list can now
     * be transferred. A success reply instead marks the listing as completed early.
     */
    protected void checkPreliminaryReply() 
            throws FtpReplyException,FileNotFoundException {
        // Reset first so a flag from an earlier run of this instance does not carry over.
        setPrematureCompletion(false);
        try {
            super.checkPreliminaryReply();
        } catch(FtpReplyException fre) {
            // Only a success reply is tolerated here; any other rejected reply is rethrown.
            if(!getReply().isSuccessReply()) {
                throw fre;
            }
            setPrematureCompletion(true);
        }
    }
    /**
     * Read the reply after the file list has been received and verify the
     * completion reply from the FTP server.
     */
    protected void checkCompletion() 
    throws TransportException, IOException {
        // After premature completion the success reply is already held, so reading again would
        // wait for a reply the server does not send.
        if(!isPrematureCompletion()) {
            readReply();
        }
        checkCompletionReply();
    }


    /**
     * @return the prematureCompletion
     */
    public boolean isPrematureCompletion() {
        return prematureCompletion;
    }


    /**
     * @param prematureCompletion the prematureCompletion to set
     */
    public void setPrematureCompletion(boolean prematureCompletion) {
        this.prematureCompletion = prematureCompletion;
    }
   

}
