package com.elronor.common.security.exception;

/**
 * Fatal error for cluster, where concurrent sessions could not be verified correctly
 */
public class ConcurrentSessionsException extends AuthenticationException {
	/**
	 * Cnstructs a <code>ConcurrentSessionsException</code> with the specified message.
	 * 
	 * @param message the detail message.
	 */
	public ConcurrentSessionsException(String message) {
		// As an AuthenticationException subtype it reaches any handler for the parent type, so
		// catch it first wherever this cluster failure needs its own treatment.
		super(message);
	}

	/**
	 * Constructs a <code>ConcurrentSessionsException</code> with the specified message and root cause.
	 * 
	 * @param message the detail message.
	 * @param cause root cause
	 */
	public ConcurrentSessionsException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConcurrentSessionsException(Throwable cause) {
		super(cause);
	}

}
