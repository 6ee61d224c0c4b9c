/*
 * Subclass of TransportException that adds no behaviour; its no-argument constructor still runs
 * the superclass default constructor implicitly.
 */
package com.elronor.tradingengine.transport;

public class TransportTestException extends TransportException
{
	public TransportTestException()
	{
	}

	public TransportTestException(String message)
	{
		super(message);
	}

	public TransportTestException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TransportTestException(Throwable cause)
	{
		super(cause);
	}

}
