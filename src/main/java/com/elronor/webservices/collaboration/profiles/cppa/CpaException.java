package com.elronor.webservices.collaboration.profiles.cppa;

import org.apache.log4j.Logger;

/**
 * <code>CpaException</code> represents a generic
 * CPA exception.
 * 
 */
public class CpaException extends java.lang.Exception {

    private static final Logger logger = Logger.getLogger("com.elronor.webservices.collaboration.profiles.cppa.CollaborationProtocolAgreementException");
    
    /**
     * Creates a new empty exception.
     */
    public CpaException() {
        // Both the message and the cause are null.
        super();
    }

    /**
     * Creates a new exception.
     * 
     * @param message The exception message.
     */
    public CpaException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message The exception message.
     * @param t The root throwable.
     */
    public CpaException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Creates a new exception.
     * 
     * @param t The root throwable.
     */
    public CpaException(Throwable t) {
        // Per Throwable, the message becomes t.toString(), or null when t is null.
        super(t);
    }
}
