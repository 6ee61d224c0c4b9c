package com.elronor.collaboration.transport.email;

/**
 * Checked exception for invalid or unreadable email users.
 */
public class EmailUserException extends Exception
{
    public EmailUserException(String message)
    {
        super(message);
    }

    public EmailUserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
