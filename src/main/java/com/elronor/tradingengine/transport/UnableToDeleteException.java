/*
 * Transport exception for delete failures, with four constructors that forward to
 * TransportException.
 */
package com.elronor.tradingengine.transport;

import com.elronor.events2.event.EventType;

public class UnableToDeleteException extends TransportException
{
	public UnableToDeleteException()
	{
		super();
	}

	public UnableToDeleteException(String message)
	{
		super(message);
	}

	public UnableToDeleteException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnableToDeleteException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Receive-side failures of this type are reported as input termination events rather than as
	 * connection events.
	 */
	public EventType getReceiveEventType()
	{
		return EventType.Messaging_Transport_ReceiveFailure_InputTermination;
	}
	
}
