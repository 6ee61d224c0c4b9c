package com.elronor.events2;

/**
 * <p>
 * An <code>EventConfigurationException</code> represents an error in the event systems router
 * configuration. 
 * </p> 
 */
public class EventConfigurationException extends EventSystemException
{
    /**
     * Constructor for EventConfigurationException
     */
    public EventConfigurationException()
    {
        // Subclass of EventSystemException, so callers of EventConfiguration.load that catch that
        // type also catch configuration errors.
        super();
    }
    
    /**
     * Constructor for EventConfigurationException
     * @param msg Message describing the error.
     */
    public EventConfigurationException(String msg)
    {
        super(msg);
    }
    
    /**
     * Constructor for EventConfigurationException
     * @param cause Error that caused this exception to be thrown.
     */
    public EventConfigurationException(Throwable cause)
    {
        super(cause);
    }
    
    /**
     * Constructor for EventConfigurationException
     * @param msg Message describing the error.
     * @param cause Error that caused this exception to be thrown.
     */
    public EventConfigurationException(String msg, Throwable cause)
    {
        // Used to wrap XML parse failures together with a message naming the source.
        super(msg, cause);
    }
}
