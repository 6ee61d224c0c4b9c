package com.elronor.collaboration.transport.ftp;

/**
 * Processing Mode that specifies if Timestamping should be used for the consumption and delivery
 * of messages to/from remote ftp servers.
 */
public enum FtpProcessingMode {
	
	/** Uses the default processing to consume and deliver messages. */
	USE_DEFAULT,
	
	/** Uses Timestamp processing. */
	USE_TIMESTAMP_PROCESSING

}
