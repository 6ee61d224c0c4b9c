package com.elronor.common.security.exception;

/**
 * This exception indicates that the session of a user has expired.
 */
public class SessionExpiredException extends AuthenticationException {

	public SessionExpiredException() {
		super();
	}

	public SessionExpiredException(String message) {
		super(message);
	}

	public SessionExpiredException(String message, Throwable cause) {
		super(message, cause);
	}

	public SessionExpiredException(Throwable cause) {
		super(cause);
	}
}
