/*
 * A separate TslException subtype; its message and cause constructors forward unchanged to
 * TslException.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl;

public class TslParseException extends TslException {

	public TslParseException() {
	}

	public TslParseException(String message) {
		super(message);
	}

	public TslParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public TslParseException(Throwable cause) {
		super(cause);
	}

}
