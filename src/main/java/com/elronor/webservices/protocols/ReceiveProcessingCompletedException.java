package com.elronor.webservices.protocols;

import javax.xml.soap.SOAPException;

/**
 * The message content is not necessary to be processed, such as acknowledgements
 *
 */
public class ReceiveProcessingCompletedException extends SOAPException {

	/**
	 * Extends SOAPException, so it can be thrown where SOAPException is declared and caught apart
	 * from other SOAPExceptions.
	 */
	public ReceiveProcessingCompletedException() {
		super();
	}

	public ReceiveProcessingCompletedException(String message) {
		super(message);
	}

	public ReceiveProcessingCompletedException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public ReceiveProcessingCompletedException(Throwable cause) {
		super(cause);
	}

}
