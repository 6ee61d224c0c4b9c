package com.elronor.tradingengine.transport;

/**
 * A reply from the remote server could not be parsed, was out of order or reported an error.
 */
public class ResponseException extends TransportException
{
	public ResponseException()
	{
		super();
	}

	public ResponseException(String message)
	{
		super(message);
	}

	public ResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ResponseException(Throwable cause)
	{
		super(cause);
	}
}
