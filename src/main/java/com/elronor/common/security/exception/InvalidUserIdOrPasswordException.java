package com.elronor.common.security.exception;

/**
 * A general exception indicating the create session / login request failed data check.
 */
public class InvalidUserIdOrPasswordException extends AuthenticationException {

	/**
	 * Constructs an <code>InvalidUserIdOrPasswordException</code>
	 */
	public InvalidUserIdOrPasswordException() {
		// One type covers both a wrong user ID and a wrong password; nothing in the class itself
		// tells the two apart.
		super();
	}

	/**
	 * Cnstructs a <code>InvalidUserIdOrPasswordException</code> with the specified message.
	 * 
	 * @param message the detail message.
	 */
	public InvalidUserIdOrPasswordException(String message) {
		super(message);
	}

	/**
	 * Constructs a <code>InvalidUserIdOrPasswordException</code> with the specified message and root cause.
	 * 
	 * @param message the detail message.
	 * @param cause root cause
	 */
	public InvalidUserIdOrPasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidUserIdOrPasswordException(Throwable cause) {
		super(cause);
	}

}
