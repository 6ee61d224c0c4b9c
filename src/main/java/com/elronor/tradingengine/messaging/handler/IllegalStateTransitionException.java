package com.elronor.tradingengine.messaging.handler;

/**
 * Thrown when a message is asked to enter a state that its current state does not lead to, for
 * example a delivery for a message that was never produced.
 */
public class IllegalStateTransitionException extends Exception
{
    /**
     * Constructor with exception message
     * 
     * @param message
     */
    public IllegalStateTransitionException(String message)
    {
        super(message);
    }
}
