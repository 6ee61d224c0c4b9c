package com.elronor.common.security.exception;

/**
 * This is thrown when a disabled user attempts to login.
 */
public class UserDisabledException extends AuthenticationException {

	public UserDisabledException() {
		super();
	}

	public UserDisabledException(String message) {
		super(message);
	}

	public UserDisabledException(String message, Throwable cause) {
		super(message, cause);
	}

	public UserDisabledException(Throwable cause) {
		super(cause);
	}
}
