package com.elronor.tradingengine.transport;

/**
 * A protocol command could not be built or sent, for example because its parameters are invalid.
 */
public class CommandException extends TransportException
{
	public CommandException()
	{
		super();
	}

	public CommandException(String message)
	{
		super(message);
	}

	public CommandException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CommandException(Throwable cause)
	{
		super(cause);
	}
}
