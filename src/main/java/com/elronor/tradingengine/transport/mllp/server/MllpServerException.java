package com.elronor.tradingengine.transport.mllp.server;

import com.elronor.tradingengine.transport.TransportException;

public class MllpServerException extends TransportException {

	/**
	 * Constructor
	 */
	public MllpServerException() {
		super();
	}


	/**
	 * Constructor
	 * @param message
	 */
	public MllpServerException(String message) {
		super(message);
	}


	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public MllpServerException(String message, Throwable cause) {
		super(message, cause);
	}


	/**
	 * Constructor
	 * @param cause
	 */
	public MllpServerException(Throwable cause) {
		super(cause);
	}
}
