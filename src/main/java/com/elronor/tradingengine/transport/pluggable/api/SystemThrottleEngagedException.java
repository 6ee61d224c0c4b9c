package com.elronor.tradingengine.transport.pluggable.api;

/**
 * This exception is thrown when a pluggable message has successfully entered
 * the trading engine, but the system throttle is engaged.
 *
 */
public class SystemThrottleEngagedException extends Exception
{
	/**
	 * This is a checked exception that is not a TransportException, so catching PluggableException
	 * does not catch it. The message has already been dispatched.
	 */
	public SystemThrottleEngagedException()
	{
		super();
	}

	public SystemThrottleEngagedException(String message)
	{
		super(message);
	}

	public SystemThrottleEngagedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SystemThrottleEngagedException(Throwable cause)
	{
		super(cause);
	}

}
