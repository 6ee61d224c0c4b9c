/*
 * TslException subtype with the four usual constructors, all delegating straight to the
 * superclass.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl;

public class TslIOException extends TslException {

	public TslIOException() {
	}

	public TslIOException(String message) {
		super(message);
	}

	public TslIOException(String message, Throwable cause) {
		super(message, cause);
	}

	public TslIOException(Throwable cause) {
		super(cause);
	}

}
