package com.elronor.tradingengine.transport.ftp;

import com.elronor.tradingengine.transport.ResponseException;

/**
 * Thrown for malformed or out-of-order reply lines, for example by FtpReply.
 * FtpFatalReplyException is the subtype whose isFatal returns true.
 */
public class FtpReplyException extends ResponseException
{

	/**
	 * Default constructor.
     */
	public FtpReplyException()
	{
		super();
	}
	
	/**
	 * Constructor that takes a String parameter as an explanation for the error.
     */
	public FtpReplyException(String errorDetails)
	{
		super(errorDetails);
	}
	
	/**
	 * Constructor that takes a String parameter as an explanation for the error and
	 * a Throwable parameter which is the cause of the Exception.
     */
	public FtpReplyException(String errorDetails, Throwable cause)
	{
		super(errorDetails, cause);
	}
	
	/**
	 * Constructor that takes a Throwable parameter which is the cause of the Exception.
     */
	public FtpReplyException(Throwable cause)
	{
		super (cause);
	}
}
