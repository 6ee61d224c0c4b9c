package com.elronor.collaboration.transport;

/**
 * Checked exception for failures while reading bricks and their controllers.
 */
public class BrickException extends Exception
{
    public BrickException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
