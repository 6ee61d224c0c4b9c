package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

/**
 * In ProtocolReceiverState this leads to rejection with the unknown-sender event. Content is
 * attached only when a message or cause was given.
 */
public class UnknownSenderException extends ProtocolHandlerException
{
    /**
     * Default constructor
     */
    public UnknownSenderException()
    {
        super();
    }

    /**
     * Constructor with exception message
     * 
     * @param message
     */
    public UnknownSenderException(String message)
    {
        super(message);
    }

    /**
     * Constructor with exception message and root cause
     * 
     * @param message
     * @param rootCause
     */
    public UnknownSenderException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * Constructor with root cause
     * 
     * @param rootCause
     */
    public UnknownSenderException(Throwable rootCause)
    {
        super(rootCause);
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.ProtocolHandlerException#getEventType()
     */
    public EventType getEventType()
    {
        return EventType.Messaging_Message_UnknownSender;
    }
}
