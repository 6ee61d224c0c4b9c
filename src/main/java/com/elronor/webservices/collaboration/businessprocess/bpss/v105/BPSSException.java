/*
 * Checked exception for BPSS processing; AbstractBpssElement's createElement wraps any failure in
 * it, keeping the original as the cause.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

/**
 * Exception for BPSS errors
 */
public class BPSSException extends Exception {

    public BPSSException() {
        super();
    }

    public BPSSException(String message) {
        super(message);
    }

    public BPSSException(String message, Throwable cause) {
        super(message, cause);
    }

    public BPSSException(Throwable cause) {
        super(cause);
    }
}
