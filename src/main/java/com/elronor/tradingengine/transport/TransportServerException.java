/*
 * Server-side subclass of TransportException that adds no state and no event-type override; each
 * constructor passes its arguments straight to the superclass.
 */
package com.elronor.tradingengine.transport;

public class TransportServerException extends TransportException
{
	public TransportServerException()
	{
		super();
	}

	public TransportServerException(String message)
	{
		super(message);
	}

	public TransportServerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TransportServerException(Throwable cause)
	{
		super(cause);
	}

}
