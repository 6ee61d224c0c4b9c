package com.elronor.common.security.exception;

/**
 * Exception indicating that Federation Attributes were not available and user needs to login locally
 */
public class LoginLocallyException extends AuthenticationException {

	/** Constructor with No Parameters **/
	public LoginLocallyException() {
		// Signals a fallback to local login rather than a hard failure; no constructor takes a
		// cause.
		super();
	}

	/**
	 * Constructor with String parameter indicating the exception message itself
	 */
	public LoginLocallyException(String msg) {
		super(msg);
	}

}
