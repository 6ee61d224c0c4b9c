package com.elronor.tradingengine.transport.jms;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * This is for failures in <code>JmsClientFactory</code>.
 */
public class JmsClientFactoryException extends TransportServerException {
    
    /** Create an exception without a detail message. */
    public JmsClientFactoryException() {
        super();
    }

    /** Create an exception with a detail message. */
    public JmsClientFactoryException(String message) {
        super(message);
    }

    /** Create an exception with a detail message and cause. */
    public JmsClientFactoryException(String message, Throwable throwable) {
        // JmsClientFactory uses this form to wrap class-loading and client-construction failures
        // together with their cause.
        super(message, throwable);
    }

    /** Create an exception without a detail message and with a cause. */
    public JmsClientFactoryException(Throwable throwable) {
        super(throwable);
    }

}
