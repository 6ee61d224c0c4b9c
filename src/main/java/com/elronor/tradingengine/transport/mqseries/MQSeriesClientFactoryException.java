package com.elronor.tradingengine.transport.mqseries;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * Thrown by MQSeriesClientFactory when building a client fails.
 */
public class MQSeriesClientFactoryException extends TransportServerException {

	public MQSeriesClientFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
