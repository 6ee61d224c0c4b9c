/*
 * Transport failure for authentication, with four constructors that forward to TransportException.
 */
package com.elronor.tradingengine.transport;

import com.elronor.events2.event.EventType;

public class UnableToAuthenticateException extends TransportException
{
	public UnableToAuthenticateException()
	{
		super();
	}

	public UnableToAuthenticateException(String message)
	{
		super(message);
	}

	public UnableToAuthenticateException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnableToAuthenticateException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Authentication failures are reported on send as an output connection failure, the same event
	 * type that UnableToConnectException uses.
	 */
	@Override
	public EventType getSendEventType()
	{
		return EventType.Messaging_Transport_SendFailure_OutputConnectionFailure;
	}
	
}
