/*
 * Checked exception thrown while parsing or encoding OFTP commands and their fields; each
 * constructor hands message and cause straight to Exception.
 */
package com.elronor.tradingengine.transport.oftp.commands;

public class OftpCommandException extends Exception
{

	public OftpCommandException()
	{
	}

	public OftpCommandException(String message)
	{
		super(message);
	}

	public OftpCommandException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public OftpCommandException(Throwable cause)
	{
		super(cause);
	}

}
