package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.transport.TransportConstants;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.ftp.FtpMode;
import com.elronor.collaboration.transport.ftp.FtpType;

public interface FtpConstants extends TransportConstants
{
    int DEFAULT_CONTROL_PORT = 21;
    
	String DEFAULT_COMMANDSET_FILENAME = "ftpcommandset.xml";
    /**
     * This is evaluated once, when the interface is first used. The property value is concatenated
     * directly, so it must end with a separator. For example, "/opt/conf/" gives
     * "/opt/conf/ftpcommandset.xml".
     */
    String DEFAULT_COMMANDSET_PATH = System.getProperty ("cyclone.confDir", "../conf/") + 
    	DEFAULT_COMMANDSET_FILENAME;
    String DEFAULT_INBOX_DIR = "inbox";
    String DEFAULT_PICKUP_DIR = "pickup";
    FtpStructure DEFAULT_STRUCTURE = FtpStructure.FILE;
    boolean DEFAULT_USE_INBOX = true;
    boolean DEFAULT_USE_TOKEN_PROTECTION = true;
    boolean DEFAULT_FIX_OUTPUT_FILENAMES = false;
    boolean DEFAULT_USE_DEBOUNCE = true;
    String DEFAULT_TEMP_FILE_EXTENSION = ".tmp";
    boolean DEFAULT_IS_PASSIVE = true;
    boolean DEFAULT_ATTEMPT_RESTARTS = false;
    boolean DEFAULT_PRESERVE_FILENAME = true;
    boolean DEFAULT_OVERWRITE_DUPLICATES = false;
    FileNamePreserveMode DEFAULT_OVERWRITE_DUPLICATES_PRESERVEMODE = FileNamePreserveMode.SEQUENCE;
    String DEFAULT_FILTER_CONDITIONS = null;
    boolean DEFAULT_FILTER_OPTION = false;
    /**
     * If false, then the filter conditions given are the files to receive.
     * If true, then the filter conditions given are the files to skip. 
     */
    boolean DEFAULT_NEGATIVE_FILTER_OPTION = false;
    boolean DEFAULT_PREPEND_NODENAME = false;
    FtpType DEFAULT_TYPE = FtpType.BINARY;
    FtpMode DEFAULT_MODE = FtpMode.STREAM;
    /**
     * CR LF, the line ending FTP uses on the control connection and in ASCII type.
     */
    String DEFAULT_LINE_SEPARATOR = "\r\n";
    boolean DEFAULT_DELETE_AFTER_DOWNLOAD = true;
    
    // By default, the transport does not modify the server directory paths.
    boolean DEFAULT_MODIFY_FTP_SERVER_DIRECTORY = false;
    
    /** delay time in millis between delete retries - 0.5 second */
	long DELETE_RETRY_SLEEP_MILLIS = 500;
	/**
	 * At most 10 retries of 500 ms each, or about 5 seconds of waiting.
	 */
	int DELETE_RETRY_COUNT = 10;
	
	/**
	 * Implicit means TLS is negotiated as soon as the connection opens, with no explicit upgrade
	 * command.
	 */
	boolean DEFAULT_IMPLICIT_SSL = true;
}
