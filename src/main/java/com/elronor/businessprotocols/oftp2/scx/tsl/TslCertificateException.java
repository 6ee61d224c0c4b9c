/*
 * Distinct TslException subtype, so callers can catch this case on its own; each of its four
 * constructors forwards to the matching superclass constructor.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl;

public class TslCertificateException extends TslException {

	public TslCertificateException() {
	}

	public TslCertificateException(String message) {
		super(message);
	}

	public TslCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

	public TslCertificateException(Throwable cause) {
		super(cause);
	}

}
