package com.elronor.events2;

/**
 * <p>
 * An <code>EmptyEventQueueException</code> signals that an event queue is empty.
 * </p> 
 */
public class EmptyEventQueueException extends RuntimeException
{
    /**
     * Constructor for EmptyEventQueueException
     */
    public EmptyEventQueueException()
    {
        // Unchecked, so callers do not have to declare or catch it.
        super();
    }
    
    /**
     * Constructor for EmptyEventQueueException
     * @param msg
     */
    public EmptyEventQueueException(String msg)
    {
        super(msg);
    }
}
