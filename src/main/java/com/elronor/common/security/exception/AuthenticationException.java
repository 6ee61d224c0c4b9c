package com.elronor.common.security.exception;

/**
 * A general exception indicating that a user could not be authenticated.
 */
public class AuthenticationException extends Exception {

	/**
	 * Error code given by the caller, or null.
	 */
	private String code;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param code the error code reported to the client
	 * @param message the detail message
	 * @param cause root cause
	 */
	public AuthenticationException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
