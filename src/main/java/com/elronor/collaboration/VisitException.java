package com.elronor.collaboration;

/**
 * Checked exception thrown when an exchange point visitor cannot build what it visits for.
 */
public class VisitException extends Exception
{
    public VisitException(String message)
    {
        super(message);
    }

    public VisitException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public VisitException(Throwable cause)
    {
        super(cause);
    }
}
