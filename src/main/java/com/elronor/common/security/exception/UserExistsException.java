package com.elronor.common.security.exception;

/**
 * An exception raised when user already exists.
 * 
 * 
 */
public class UserExistsException extends Exception {
	/**
	 * Checked exception; extends Exception directly, not AuthenticationException.
	 */
	public UserExistsException() {
		super();
	}

	public UserExistsException(String msg) {
		super(msg);
	}

	public UserExistsException(Throwable t) {
		super(t);
	}
}
