package com.elronor.webservices.collaboration.rules.actions;

/**
 * Checked exception, so callers must catch or declare it. Every constructor passes its arguments
 * straight to Exception.
 */
public class ResubmitParseMetadataDocActionException extends Exception
{
    /**
     * Empty constructor.
     */
    public ResubmitParseMetadataDocActionException()
    {
      super();
    }

    /**
     * Constructor that takes a String parameter to use as the
     * exception message string.
     * @param msg(String) The Exception message.
     */
    public ResubmitParseMetadataDocActionException(String msg)
    {
      super(msg);
    }

    /**
     * Constructor that takes a String parameter to use as the
     * exception message string.
     * 
     * @param msg(String) The Exception message.
     * @param cause(Throwable) The Exception that caused the ResubmitParseMetadataDocActionException
     * to be thrown.
     */
    public ResubmitParseMetadataDocActionException(String msg, Throwable cause)
    {
      super(msg, cause);
    }

    /**
     * Constructor that takes a Throwable parameter.
     * @param cause(Throwable) The throwable that caused the exception to be thrown.
     * 
     */
    public ResubmitParseMetadataDocActionException(Throwable cause){
      super(cause);
    }
}
