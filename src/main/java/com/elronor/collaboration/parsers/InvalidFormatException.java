package com.elronor.collaboration.parsers;

/**
 * Checked exception for a parser property or input that has an invalid format.
 */
public class InvalidFormatException extends Exception
{
    public InvalidFormatException(String message)
    {
        super(message);
    }

    public InvalidFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
