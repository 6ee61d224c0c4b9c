/*
 * Exception type the BPSS parsing classes throw when required content is missing or a lower-level
 * failure must be wrapped; each constructor hands its arguments to the matching BPSSException
 * constructor.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

public class BPSSParserException extends BPSSException {

	/**
	 * Constructor
	 */
	public BPSSParserException() {
	}

	/**
	 * Constructor
	 */
	public BPSSParserException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 */
	public BPSSParserException(String message, Throwable ex) {
		super(message, ex);
	}

	/**
	 * Constructor
	 */
	public BPSSParserException(Throwable ex) {
		super(ex);
	}

}
