package com.dalrolia.transport.statemachine;

/**
 * A state of the transport state machine failed to validate or execute.
 */
public class StateMachineException extends Exception
{
    public StateMachineException(String message)
    {
        super(message);
    }

    public StateMachineException(Throwable cause)
    {
        super(cause);
    }
}
