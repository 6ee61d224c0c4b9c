/*
 * Transport exception for consume failures, with four constructors that forward to
 * TransportException.
 */
package com.elronor.tradingengine.transport;

import com.elronor.events2.event.EventType;

public class UnableToConsumeException extends TransportException
{

	public UnableToConsumeException()
	{
		super();
	}

	public UnableToConsumeException(String message)
	{
		super(message);
	}

	public UnableToConsumeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnableToConsumeException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * A receive failure of this type is classed as a lost input connection, not as a connection
	 * that could not be opened.
	 */
	public EventType getReceiveEventType()
	{
		return EventType.Messaging_Transport_ReceiveFailure_InputConnectionLost;
	}

}
