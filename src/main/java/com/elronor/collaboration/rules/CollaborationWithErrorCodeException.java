package com.elronor.collaboration.rules;

/**
 * Exception carrying an error code which indicates the type of error.
 */
public class CollaborationWithErrorCodeException extends Exception {

	/**
	 * Stores the error code
	 */
	private String errorCode;

	/**
	 * Creates a new instance of <code>CollaborationWithErrorCodeException</code> initialized with the specified error code.
	 * 
	 * @param errorCode The error code.
	 */
	public CollaborationWithErrorCodeException(String errorCode) {
		// No message or cause is set, so getMessage() returns null and only the error code
		// describes the failure.
		this.errorCode = errorCode;
	}

	/**
	 * Creates a new instance of <code>CollaborationWithErrorCodeException</code> initialized with the specified error code and error message.
	 * 
	 * @param errorCode The error code.
	 * @param message The error message.
	 */
	public CollaborationWithErrorCodeException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;		
	}

	/**
	 * Creates a new instance of <code>CollaborationWithErrorCodeException</code> initialized with the specified error code, error message and root cause.
	 * 
	 * @param errorCode The error code.
	 * @param message The error message.
	 * @param cause The root cause.
	 */
	public CollaborationWithErrorCodeException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Creates a new instance of <code>CollaborationWithErrorCodeException</code> initialized with the specified error code and root cause.
	 * 
	 * @param errorCode The error code.
	 * @param cause The root cause.
	 */
	public CollaborationWithErrorCodeException(String errorCode, Throwable cause) {
		// Throwable(cause) sets the message to cause.toString(), or null when the cause is null.
		super(cause);
		this.errorCode = errorCode;
	}
	
	/** 
	 * Returns the error code of this exception.
	 * 
	 * @return The error code. 
	 */
	public String getErrorCode() {
		// This may be null, since no constructor checks its argument.
		return this.errorCode;
	}

}
