/*
 * Connection failure that maps to a different event type on each side: output connection failure
 * when sending, input connection failure when receiving.
 */
package com.elronor.tradingengine.transport;

import com.elronor.events2.event.EventType;

public class UnableToConnectException extends TransportException
{
	public UnableToConnectException()
	{
		super();
	}

	public UnableToConnectException(String message)
	{
		super(message);
	}

	public UnableToConnectException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnableToConnectException(Throwable cause)
	{
		super(cause);
	}

	@Override
	public EventType getSendEventType()
	{
		return EventType.Messaging_Transport_SendFailure_OutputConnectionFailure;
	}
	
	/**
	 * Receive-side counterpart of getSendEventType above, returning the input connection failure
	 * event.
	 */
	public EventType getReceiveEventType()
	{
		return EventType.Messaging_Transport_ReceiveFailure_InputConnectionFailure;
	}

}
