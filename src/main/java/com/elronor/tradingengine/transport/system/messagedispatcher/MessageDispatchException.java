package com.elronor.tradingengine.transport.system.messagedispatcher;

/**
 * A transport message could not be turned into a collaboration message and handed on.
 */
public class MessageDispatchException extends Exception
{
    public MessageDispatchException(String message)
    {
        super(message);
    }
}
