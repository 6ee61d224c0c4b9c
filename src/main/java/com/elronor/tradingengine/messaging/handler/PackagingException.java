package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

/**
 * A message could not be packaged for sending. The sender rejects the message with the
 * packaging-error event.
 */
public class PackagingException extends ProtocolHandlerException
{
    /**
     * Constructor with exception message
     * 
     * @param message
     */
    public PackagingException(String message)
    {
        super(message);
    }

    /**
     * Constructor with exception message and root cause
     * 
     * @param message
     * @param rootCause
     */
    public PackagingException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.ProtocolHandlerException#getEventType()
     */
    public EventType getEventType()
    {
        return EventType.Messaging_Message_MessagePackaged_Error;
    }
}
