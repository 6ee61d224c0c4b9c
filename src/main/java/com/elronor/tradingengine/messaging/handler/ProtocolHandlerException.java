package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

/**
 * Base exception that all protocol handler exceptions should extend.
 * 
 */
public abstract class ProtocolHandlerException extends Exception
{
    /**
     * Default constructor
     */
    public ProtocolHandlerException()
    {
        // With no detail message, getExtendedEventContent returns null rather than empty content.
        super();
    }

    /**
     * Constructor with excpetion message
     * 
     * @param message
     */
    public ProtocolHandlerException(String message)
    {
        super(message);
    }

    /**
     * Constructor with exception message and root cause
     * 
     * @param message
     * @param rootCause
     */
    public ProtocolHandlerException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * Constructor with root cause
     * 
     * @param rootCause
     */
    public ProtocolHandlerException(Throwable rootCause)
    {
        // getMessage() then yields the cause's toString, per Throwable, so content is still
        // attached when the cause is non-null.
        super(rootCause);
    }

    /**
     * Retrieves the Event Type for the given exception.
     * 
     * @return the eventType to be used.
     */
    public abstract EventType getEventType();

    /**
     * Retrieves the ExtendedEventContent that should be attached to the event
     * that will be produced for the given exception.
     * 
     * @return the ExtendedEventContent
     */
    public ExtendedEventContent getExtendedEventContent()
    {
        // ProtocolReceiverState passes this straight to reject together with getEventType.
        return (getMessage() == null ? null : new ExtendedEventContent("Error", getMessage()));
    }
}
