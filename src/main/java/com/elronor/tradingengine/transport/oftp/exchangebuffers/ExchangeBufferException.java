package com.elronor.tradingengine.transport.oftp.exchangebuffers;

/**
 * <p>
 * ExchangeBufferException is a checked exception that indicates
 * a failure to parse or build an exchange buffer.
 * </p>
 *
 */
public class ExchangeBufferException
	extends Exception
{
	public ExchangeBufferException()
	{
		super();
	}
	public ExchangeBufferException( String message )
	{
		super( message );
	}
	/**
	 * The exchange buffers use this to wrap OftpCommandException and BufferUnderflowException
	 * while keeping the original cause.
	 */
	public ExchangeBufferException( String message, Throwable cause )
	{
		super( message, cause );
	}
	public ExchangeBufferException( Throwable cause )
	{
		super( cause );
	}
}
