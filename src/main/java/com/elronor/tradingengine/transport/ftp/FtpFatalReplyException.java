package com.elronor.tradingengine.transport.ftp;

/**
 * FtpReplyExceptions denote situations which can or cannot be recovered from by retrying 
 * or re-starting the failed transfer.
 */
public class FtpFatalReplyException extends FtpReplyException
{

	/**
	 * Default constructor.
     */
	public FtpFatalReplyException()
	{
		// Every constructor passes its arguments straight to FtpReplyException, so message and
		// cause handling match the non-fatal base type.
		super();
	}
	
	/**
	 * Constructor that takes a String parameter as an explanation for the error.
     */
	public FtpFatalReplyException(String errorDetails)
	{
		super(errorDetails);
	}
	
	/**
	 * Constructor that takes a String parameter as an explanation for the error and
	 * a Throwable parameter which is the cause of the Exception.
     */
	public FtpFatalReplyException(String errorDetails, Throwable cause)
	{
		super(errorDetails, cause);
	}
	
	/**
	 * Constructor that takes a Throwable parameter which is the cause of the Exception.
     */
	public FtpFatalReplyException(Throwable cause)
	{
		super (cause);
	}
	
     /**
      * Indicates if the FTP connection should be closed as a result
      * of this exception.
      *
      * @return true
      */
     public boolean isFatal()
     {
     	// Always true for this type, so a caller checking isFatal closes the FTP connection
     	// instead of retrying the transfer.
     	return true;
     }
}
