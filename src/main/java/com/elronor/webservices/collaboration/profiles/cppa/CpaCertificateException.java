package com.elronor.webservices.collaboration.profiles.cppa;

import org.apache.log4j.Logger;

/**
 * Checked exception for certificate problems. Handlers that catch CpaException also catch this.
 */
public class CpaCertificateException extends CpaException {

    private static final Logger logger = Logger.getLogger(CpaCertificateException.class);
    
    /**
     * Creates a new empty exception.
     */
    public CpaCertificateException() {
        super();
    }
    
    /**
     * Creates a new exception.
     * 
     * @param message The exception message.
     */
    public CpaCertificateException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message The exception message.
     * @param t The root throwable.
     */
    public CpaCertificateException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Creates a new exception.
     * 
     * @param t The root throwable.
     */
    public CpaCertificateException(Throwable t) {
        super(t);
    }
}
