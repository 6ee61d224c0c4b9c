package com.elronor.rosettanet.protocol;

/**
 * An exception raised while handling the RosettaNet protocol.
 */
public class RosettaNetException extends Exception {
    /**
     * Constructs an exception with no message and no underlying cause.
     */
    public RosettaNetException() {
    }

    /**
     * Constructs an exception with the specified detail message.
     * 
     * @param message the detail message
     */
    public RosettaNetException(String message) {
        super(message);
    }

    /**
     * Create a <code>RosettaNetException</code> with a given reason and
     * generating exception.
     * 
     * @param message this exception's description
     * @param t The exception that caused this exception
     */
    public RosettaNetException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Wraps a cause. Throwable then uses the cause's toString as the detail message when the cause
     * is not null.
     */
    public RosettaNetException(Throwable t) {
        super(t);
    }
}
