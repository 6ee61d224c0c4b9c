package com.elronor.tradingengine.transport.jms;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * Thrown when the user listener class cannot be loaded or a listener cannot be built. It is caught
 * wherever TransportServerException is.
 */
public class JmsMessageListenerFactoryException extends TransportServerException {

    /**
     * Empty constructor.
     */
    public JmsMessageListenerFactoryException() {
        super();
    }

    /**
     * @param s the exception message.
     */
    public JmsMessageListenerFactoryException(String s) {
        super(s);
    }

    /**
     * @param s the exception message.
     * @param t the root cause.
     */
    public JmsMessageListenerFactoryException(String s, Throwable t) {
        super(s, t);
    }

    /**
     * @param t the root cause Throwable.
     */
    public JmsMessageListenerFactoryException(Throwable t) {
        super(t);
    }

}
