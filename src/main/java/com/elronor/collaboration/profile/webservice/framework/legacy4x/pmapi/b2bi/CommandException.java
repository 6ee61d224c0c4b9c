package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

/**
 * Checked exception for a profile management command that cannot be carried out.
 */
public class CommandException extends Exception
{
    public CommandException(String message)
    {
        super(message);
    }

    public CommandException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
