package com.elronor.tradingengine.transport.x400.management;

/**
 * Checked exception the X400 runner throws for deployment, configuration, start and stop failures,
 * optionally wrapping a cause.
 */
public class X400SubsystemRunnerException extends Exception
{
	public X400SubsystemRunnerException(String message)
	{
		super(message);
	}

	public X400SubsystemRunnerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
