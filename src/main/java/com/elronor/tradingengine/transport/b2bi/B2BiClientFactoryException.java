/*
 * Transport server exception that B2BiClientFactory throws when it cannot build a client;
 * constructors forward message, cause, or both to TransportServerException.
 */
package com.elronor.tradingengine.transport.b2bi;

import com.elronor.tradingengine.transport.TransportServerException;

public class B2BiClientFactoryException extends TransportServerException {

	public B2BiClientFactoryException() {
	}
	
	public B2BiClientFactoryException(String message) {
		super(message);
	}
	
	public B2BiClientFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public B2BiClientFactoryException(Throwable cause) {
		super(cause);
	}
}
