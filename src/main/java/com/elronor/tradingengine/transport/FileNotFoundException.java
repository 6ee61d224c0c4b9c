package com.elronor.tradingengine.transport;

/**
 * The remote side reported that the requested file or directory does not exist.
 */
public class FileNotFoundException extends TransportException
{
	public FileNotFoundException(String message)
	{
		super(message);
	}
}
