package com.elronor.common.security.exception;

/**
 * This stands for a general error
 */
public class UnableToCreateSessionException extends AuthenticationException {
	/**
	 * Constructs an <code>UnableToCreateSessionException</code> with the specified message.
	 * 
	 * @param message the detail message.
	 */
	public UnableToCreateSessionException(String message) {
		super(message);
	}

	/**
	 * Constructs an <code>UnableToCreateSessionException</code> with the specified message and root cause.
	 * 
	 * @param message the detail message.
	 * @param cause root cause
	 */
	public UnableToCreateSessionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The cause-only form keeps the underlying failure with this general session-creation error
	 * when there is no extra text to add.
	 */
	public UnableToCreateSessionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an <code>UnableToCreateSessionException</code> with no detail message.
	 */
	public UnableToCreateSessionException() {
		super();
	}
}
