package com.dalrolia.b2bi.mapproxy;

/**
 * Indicates that a MapProxy error has occurred
 */
public class MapProxyException extends Exception {

	/**
	 * Creates a new exception with no details
	 */
	public MapProxyException() {
		super();
	}
	
	/**
	 * Creates a new exception with specified details message
	 * 
	 * @param message The message
	 */
	public MapProxyException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new exception for specified message and root cause
	 * 
	 * @param message The message
	 * @param cause What caused the exception
	 */
	public MapProxyException(String message, Throwable cause) {
		// Keeps the cause so its stack trace is reported together with this message.
		super(message, cause);
	}

	/**
	 * Creates a new exception for specified root cause
	 * 
	 * @param cause What caused the exception
	 */
	public MapProxyException(Throwable cause) {
		// The detail message becomes the cause's toString(), or null when the cause is null.
		super(cause);
	}
}
