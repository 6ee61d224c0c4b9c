/*
 * Transport exception for B2Bi client failures; each constructor passes its message, cause, or
 * both straight to TransportException.
 */
package com.elronor.tradingengine.transport.b2bi;

import com.elronor.tradingengine.transport.TransportException;

public class B2BiClientException extends TransportException {

	public B2BiClientException(String message) {
		super(message);
	}
	
	public B2BiClientException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public B2BiClientException(Exception cause) {
		super(cause);
	}
}
