/*
 * Unchecked exception for SOAP-layer failures; its four constructors pass message and cause
 * straight to RuntimeException.
 */
package com.elronor.webservices.soap;

public class SOAPRuntimeException extends RuntimeException {

	public SOAPRuntimeException() {
	}

	public SOAPRuntimeException(String message) {
		super(message);
	}

	public SOAPRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public SOAPRuntimeException(Throwable cause) {
		super(cause);
	}
}
