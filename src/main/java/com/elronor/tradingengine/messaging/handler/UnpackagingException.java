package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

/**
 * In ProtocolReceiverState this leads to rejection with the unpackaging-error event. Content is
 * attached only when a message or cause was given.
 */
public class UnpackagingException extends ProtocolHandlerException
{
    /**
     * Default constructor
     */
    public UnpackagingException()
    {
        super();
    }

    /**
     * Constructor with exception message
     * 
     * @param message
     */
    public UnpackagingException(String message)
    {
        super(message);
    }

    /**
     * Constructor with exception message and root cause
     * 
     * @param message
     * @param rootCause
     */
    public UnpackagingException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * Constructor with root cause
     * 
     * @param rootCause
     */
    public UnpackagingException(Throwable rootCause)
    {
        super(rootCause);
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.ProtocolHandlerException#getEventType()
     */
    public EventType getEventType()
    {
        return EventType.Messaging_Message_MessageUnpackaged_Error;
    }
}
