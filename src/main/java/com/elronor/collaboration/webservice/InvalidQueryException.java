package com.elronor.collaboration.webservice;

/**
 * The fault the message query service returns when a query is invalid or cannot be run.
 */
public class InvalidQueryException extends org.apache.axis.AxisFault {

    public InvalidQueryException() {
    }

    public InvalidQueryException(String message) {
        super(message);
    }

    public InvalidQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
