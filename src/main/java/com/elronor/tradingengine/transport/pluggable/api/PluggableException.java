/*
 * Checked exception for the pluggable transport API, such as failed settings lookups; its four
 * constructors pass message and cause unchanged to TransportException.
 */
package com.elronor.tradingengine.transport.pluggable.api;

import com.elronor.tradingengine.transport.TransportException;

/**
 * Signals an error in the pluggable transport API.
 */
public class PluggableException extends TransportException
{
	public PluggableException()
	{
		super();
	}

	public PluggableException(String message)
	{
		super(message);
	}

	public PluggableException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PluggableException(Throwable cause)
	{
		super(cause);
	}
}
