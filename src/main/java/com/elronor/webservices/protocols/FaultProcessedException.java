/*
 * A SOAPException that signals a SOAP fault has already been processed; its four constructors only
 * forward the message and cause to SOAPException.
 */
package com.elronor.webservices.protocols;

import javax.xml.soap.SOAPException;

/**
 * Fault was processed appropriately.
 *
 */
public class FaultProcessedException extends SOAPException {

	public FaultProcessedException() {
		super();
	}

	public FaultProcessedException(String message) {
		super(message);
	}

	public FaultProcessedException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public FaultProcessedException(Throwable cause) {
		super(cause);
	}

}
