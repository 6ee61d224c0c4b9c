/*
 * Unchecked exception for document-level errors, thrown for instance by SOAPDocumentImpl when it
 * has no SOAP part.
 */
package com.elronor.webservices.soap.document;

public class SOAPDocumentException extends RuntimeException {

	public SOAPDocumentException() {
	}

	public SOAPDocumentException(String message) {
		super(message);
	}

	public SOAPDocumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public SOAPDocumentException(Throwable cause) {
		super(cause);
	}
}
