package com.elronor.webservices.protocols.ws2.axis2.config;

/**
 * Raised when the Axis2 configuration or the security policy of a web service exchange cannot be built.
 */
public class BuilderException extends Exception {

    public BuilderException(String message) {
        super(message);
    }

    public BuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
