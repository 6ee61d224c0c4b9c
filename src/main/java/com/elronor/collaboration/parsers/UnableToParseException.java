package com.elronor.collaboration.parsers;

import org.apache.log4j.Logger;

/**
 * Thrown when a parser is unable to read meta data from a document.
 */
public class UnableToParseException extends Exception {

	private static final Logger logger = Logger.getLogger(UnableToParseException.class);

	/**
	 * Passing the cause keeps the underlying failure attached, as EdifactParser.parse does for I/O
	 * errors.
	 */
	public UnableToParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnableToParseException(String message) {
		super(message);
	}

	public UnableToParseException(Throwable cause) {
		super(cause);
	}

	public UnableToParseException() {
		super();
	}

}
