package com.elronor.collaboration.rules.actions;

/**
 * Checked exception thrown when a collaboration rule action fails while processing a message.
 */
public class ActionException extends Exception
{
    public ActionException(String message)
    {
        super(message);
    }

    public ActionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
