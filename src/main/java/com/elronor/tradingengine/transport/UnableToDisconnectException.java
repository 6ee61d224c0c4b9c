/*
 * Transport exception with four forwarding constructors and no event-type override, so whatever
 * event types TransportException returns apply unchanged.
 */
package com.elronor.tradingengine.transport;

public class UnableToDisconnectException extends TransportException
{

	public UnableToDisconnectException()
	{
		super();
	}

	public UnableToDisconnectException(String message)
	{
		super(message);
	}

	public UnableToDisconnectException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnableToDisconnectException(Throwable cause)
	{
		super(cause);
	}

}
