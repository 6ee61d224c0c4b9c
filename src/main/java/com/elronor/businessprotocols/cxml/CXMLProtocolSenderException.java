package com.elronor.businessprotocols.cxml;

/**
 * CXMLProtocolSenderException is an exception that indicates a problem with the
 * Cxml sender.
 */
public class CXMLProtocolSenderException extends Exception {

	/**
	 * Creates a CXMLProtocolSenderException.
	 */
	public CXMLProtocolSenderException() {
		super();
	}


	/**
	 * Creates a CXMLProtocolSenderException.
	 *
	 * @param message the exception message
	 */
	public CXMLProtocolSenderException(String message) {
		// CXMLProtocolSender throws this when the collaboration or its cXML business protocol is
		// null. send then catches it and rejects the message.
		super(message);
	}


	/**
	 * Creates a CXMLProtocolSenderException.
	 *
	 * @param message the exception message
	 * @param cause the exception cause
	 */
	public CXMLProtocolSenderException(String message, Throwable cause) {
		super(message, cause);
	}


	/**
	 * Creates a CXMLProtocolSenderException.
	 *
	 * @param cause the exception cause
	 */
	public CXMLProtocolSenderException(Throwable cause) {
		super(cause);
	}

}
