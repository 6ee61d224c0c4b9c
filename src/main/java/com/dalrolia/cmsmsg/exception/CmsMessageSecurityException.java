package com.dalrolia.cmsmsg.exception;

/**
 * A SecurityException is thrown when a user attempts to work with message
 * details for which they aren't authorized
 */
public class CmsMessageSecurityException extends CmsMessageException {

	/**
	 * This is distinct from java.lang.SecurityException: it is checked and extends
	 * CmsMessageException.
	 */
	public CmsMessageSecurityException() {
		super();
	}

	public CmsMessageSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageSecurityException(String message) {
		super(message);
	}

	public CmsMessageSecurityException(Throwable cause) {
		super(cause);
	}
}
