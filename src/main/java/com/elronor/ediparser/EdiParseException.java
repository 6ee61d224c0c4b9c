package com.elronor.ediparser;

/**
 * The EDI data could not be recognized or parsed.
 */
public class EdiParseException extends Exception
{
    public EdiParseException(String message)
    {
        super(message);
    }

    public EdiParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
