/*
 * TslException subtype whose four constructors, including the explicit no-argument one, call the
 * matching superclass constructor.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl;

public class TslSignatureException extends TslException {

	public TslSignatureException() {
		super();
	}

	public TslSignatureException(String message) {
		super(message);
	}

	public TslSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	public TslSignatureException(Throwable cause) {
		super(cause);
	}

}
