package com.elronor.collaboration.profile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Stores data for a single import/export attempt.
 * 
 * 
 * 		This is a convenience wrapper for
 * 		clients of Import functionalities that 
 * 		want more than a simple message printout
 * 
 */
public class ImportExportDetails {
    
	protected static final Logger logger = Logger.getLogger(ImportExportDetails.class);

	
	///////////////////////////
	// Members
	///////////////////////////
    public static final int RC_OK                                 = 0;
    /**
     * Only RC_OK counts as success, so both duplicate codes make isSuccess false.
     */
    public static final int RC_ERROR                              = 1;
    public static final int RC_DUPLICATE_PARTY_SAME_TYPE          = 2;
    public static final int RC_DUPLICATE_PARTY_DIFFERENT_TYPE     = 3;
	
    private File file;							// file corr. to this import
    private File overwriteImportFile;			// file corr. to the txt overwriteImport file

    private String partyName;
    
    private List<String> warnings    = new ArrayList<String>();
    private List<String> infos		 = new ArrayList<String>();
    
    /*
     * the terminal return code, one of {@link #RC_OK}, {@link #RC_ERROR}, {@link #RC_DUPLICATE_PARTY_SAME_TYPE},
     * {@link #RC_DUPLICATE_PARTY_DIFFERENT_TYPE}
     */
    private int returnCode = 0; // OK by default

    /**
     * all messages, each prefixed with 'f' (fatal), 'w' (warning) or 'i' (info)
     */
    protected List<String> allMessages = new ArrayList<String>();
    
    private String fatalMsg; // if not successful this holds the reason for it
    
    private boolean isFromPmapi; // if import was performed from PMAPI, default false
    
    ///////////////////////////
    // Configuration
    ///////////////////////////
    /**
     * <code>true</code> if log messages should be logged in parallel to storing them, 
     * default is <code>true</code>
     */
    protected boolean useConcurrentLogging = true;
    
    
    /////////////////////////
    // Facilities
    /////////////////////////
    
    public ImportExportDetails(){
    }

    /**
     * This depends only on returnCode. setFatalMsg does not change it, so a caller must also set a
     * non-OK code for the import to count as failed.
     */
    public boolean isSuccess() {
    	return RC_OK == returnCode;
    }

	/**
	 * @return Returns the returnCode.
	 */
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * @param returnCode The returnCode to set.
	 */
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

    /**
	 * @return Returns the file.
	 */
	public File getFile() {
		return file;
	}
    
	/**
	 * @param file The file to set.
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setOverwriteImportFile(File overwriteImportFile){
		this.overwriteImportFile = overwriteImportFile;
	}
	
	public File getOverwriteImportFile(){
		return this.overwriteImportFile;
	}

	/**
	 * @return Returns the partyName.
	 */
	public String getPartyName() {
		return partyName;
	}

	/**
	 * @param partyName The partyName to set.
	 */
	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

    public void add(String importExportDetail){
    	allMessages.add(importExportDetail);
    }

    public String getFatalMsg() {
        return fatalMsg;
    }

    public void setFatalMsg(String fatalMsg) {
        setFatalMsg(fatalMsg, null);
    }
    
    public void setFatalMsg(String fatalMsg, Throwable throwable) {
    	// fatalMsg must not be null, because new StringBuilder(null) throws NullPointerException.
    	// warn, unlike this method, turns null into "".
    	StringBuilder sb = new StringBuilder(fatalMsg);
    	if (null != throwable) {
    		// Example: "bad file" with a throwable whose message is "x" stores fatalMsg "bad file:
    		// x" and adds "fbad file: x" to allMessages.
    		sb.append(": ").append(throwable.getMessage());
    	}    	
        this.fatalMsg = sb.toString();
        // The prefix is inserted after fatalMsg is stored, so getFatalMsg returns the text without
        // the "f".
        allMessages.add(sb.insert(0, "f").toString());		// 'f' for fatal 
        if (useConcurrentLogging) {
        	if (null == throwable) {
        		// The log gets the original text without the throwable's message. The throwable is
        		// logged alongside it instead.
        		logger.error(fatalMsg);
        	}
        	else {
        		logger.error(fatalMsg, throwable);
        	}
        }
    }

	public List<String> getWarnings() {
		return warnings;
	}
	
	public void warn(String warningMsg) {
		warn(warningMsg, null);
	}
	
	public void warn(String warningMsg, Throwable throwable) {
		if (null == warningMsg) warningMsg="";
    	StringBuilder sb = new StringBuilder(warningMsg);
    	if (null != throwable) {
    		sb.append(": ").append(throwable.getMessage());
    	}    	
		warnings.add(sb.toString());
		// The warnings list keeps the text without the "w" prefix, while allMessages keeps it with
		// the prefix.
		allMessages.add(sb.insert(0, "w").toString());
		
		if (useConcurrentLogging) {
	    	if (null == throwable) {
	    		logger.warn(warningMsg);
	    	}
	    	else {
	    		logger.warn(warningMsg, throwable);
	    	}
		}
	}

	public List<String> getInfos() {
		return infos;
	}
	
	public void info(String infoMsg) {
		infos.add(infoMsg);
		allMessages.add("i" + infoMsg);
		if (useConcurrentLogging)
			if (logger.isInfoEnabled()) logger.info(infoMsg);
	}
	
	public List<String> getAllMessages() {
		// This returns the live list, so changes made by a caller show up in this object.
		return allMessages;
	}
	
	/**
	 * If set all import messages are concurrently logged
	 * @param useConcurrentLogging
	 */
	public void setConcurrentLogging(boolean useConcurrentLogging) {
		this.useConcurrentLogging = useConcurrentLogging;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("partyName=").append(partyName);					
		sb.append(", isSuccess()=").append(isSuccess());
		sb.append(", fatalMsg=").append(fatalMsg);
		
		return sb.toString();
	}

	/**
	 * marks the import as performed from the PMAPI
	 * @param isPMAPI
	 */
	public void setIsFromPMAPI(boolean isPMAPI) {
		isFromPmapi = isPMAPI;
	}
	
	public boolean isFromPMAPI() {
		return isFromPmapi;
	}
}
