package com.elronor.common.security.exception;

/**
 * This exception indicates that the Session couldn't be found that was requested.
 */
public class SessionNotFoundException extends SessionExpiredException {
	/**
	 * Constructor with no Parameters
	 */
	public SessionNotFoundException() {
		// Extends SessionExpiredException, so handlers for expired sessions also catch a missing
		// session.
		super();
	}

	/**
	 * Constructor with String parameter indicating the exception message itself
	 */
	public SessionNotFoundException(String msg) {
		super(msg);
	}

}
