package com.dalrolia.cmsmsg.exception;

/**
 * Exception thrown when a general error occurs when trying to create or verify
 * a CMS message.
 * 
 */
public class CmsMessageGeneralException extends CmsMessageException {

	/**
	 * This is the catch-all for failures that are not covered by the more specific
	 * CmsMessageException subclasses.
	 */
	public CmsMessageGeneralException() {
		super();
	}

	public CmsMessageGeneralException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageGeneralException(String message) {
		super(message);
	}

	public CmsMessageGeneralException(Throwable cause) {
		super(cause);
	}

}
