package com.elronor.common.security.exception;

/**
 * This is thrown when a User attempts to login but their account has been locked out by the Agent.
 */
public class UserLockedOutException extends AuthenticationException {

	/**
	 * A subtype of AuthenticationException, so a locked account reaches handlers for the parent
	 * unless it is caught first.
	 */
	public UserLockedOutException() {
		super();
	}

	public UserLockedOutException(String message) {
		super(message);
	}

	public UserLockedOutException(String message, Throwable cause) {
		super(message, cause);
	}

	public UserLockedOutException(Throwable cause) {
		super(cause);
	}
}
