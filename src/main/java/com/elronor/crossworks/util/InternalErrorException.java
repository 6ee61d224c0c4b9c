package com.elronor.crossworks.util;

/**
 * If thrown, causes an [<b>Internal Error:</b> <i>error description</i>]
 * message to be passed up to the user.
 *
 */
public class InternalErrorException extends RuntimeException
{
    Exception exception;

    /**
     * Constructor.
     */
    public InternalErrorException ()
    {
    }

    /**
     * Constructor.
     *
     * @param ex The original exception which prompted this internal error.
     */
    public InternalErrorException (Exception ex)
    {
        exception = ex;
    }

    /**
     * Constructor.
     *
     * @param msg A string describing the exceptional condition.
     */
    public InternalErrorException (String msg)
    {
        super (msg);
    }

    /**
     * Constructor.
     *
     * @param msg A string describing the exceptional condition.
     * @param ex The original exception which prompted this internal error.
     */
    public InternalErrorException (String msg, Exception ex)
    {
        super (msg);
        exception = ex;
    }

    /**
     * Returns the exception underlying this error. The original
     * exception is not set as the cause of this exception.
     * @return The original exception. If none exists, this
     *	method returns null.
     */
    public Exception getException ()
    {
        return exception;
    }		
}
