package com.elronor.businessprotocols.oftp2.scx.tsl;

/**
 * Base of the exceptions raised while fetching, parsing and checking a Trust-service Status List.
 */
public class TslException extends Exception {

	public TslException() {
	}

	public TslException(String message) {
		super(message);
	}

	public TslException(String message, Throwable cause) {
		super(message, cause);
	}

	public TslException(Throwable cause) {
		super(cause);
	}

}
