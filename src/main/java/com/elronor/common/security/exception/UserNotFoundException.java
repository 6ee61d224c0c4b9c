package com.elronor.common.security.exception;

/**
 * An exception raised when user does not exist.
 * 
 * 
 */
public class UserNotFoundException extends Exception {
	/**
	 * Checked exception; extends Exception directly and sits apart from the authentication
	 * hierarchy.
	 */
	public UserNotFoundException() {
		super();
	}

	public UserNotFoundException(String msg) {
		super(msg);
	}

	public UserNotFoundException(Throwable t) {
		super(t);
	}
}
