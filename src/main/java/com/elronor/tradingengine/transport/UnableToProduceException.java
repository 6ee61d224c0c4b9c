/*
 * Transport exception for produce failures, with four constructors that forward to
 * TransportException.
 */
package com.elronor.tradingengine.transport;

import com.elronor.events2.event.EventType;

public class UnableToProduceException extends TransportException
{
	public UnableToProduceException()
	{
		super();
	}

	public UnableToProduceException(String message)
	{
		super(message);
	}

	public UnableToProduceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnableToProduceException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Send failures of this type are reported as a lost output connection, unlike the connection
	 * failure used by UnableToConnectException.
	 */
	@Override
	public EventType getSendEventType()
	{
		return EventType.Messaging_Transport_SendFailure_OutputConnectionLost;
	}
	
}
