package com.elronor.webservices.soap;

import javax.xml.soap.SOAPException;

/**
 * Raised by a SOAP handler when the message being handled results in a SOAP fault.
 */
public class SOAPFaultException extends SOAPException {

	public SOAPFaultException(String message) {
		super(message);
	}

	public SOAPFaultException(String message, Throwable cause) {
		super(message, cause);
	}
}
