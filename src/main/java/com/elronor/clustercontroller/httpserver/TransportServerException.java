package com.elronor.clustercontroller.httpserver;

import com.elronor.tradingengine.transport.TransportException;

/**
 * This represents an uncategorizable exception related to a common transport internal failure.  It almost certainly
 * indicates a programming / configuration error.  Transport server objects should wrap generic exceptions in this
 * exception type.
 */
public class TransportServerException extends TransportException {
	/**
	 * Adds no state. Each constructor passes its arguments unchanged to TransportException.
	 */
	public TransportServerException() {
	}

	public TransportServerException(String s) {
		super(s);
	}

	public TransportServerException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public TransportServerException(Throwable throwable) {
		super(throwable);
	}
}
