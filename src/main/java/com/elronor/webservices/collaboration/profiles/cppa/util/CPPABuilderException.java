package com.elronor.webservices.collaboration.profiles.cppa.util;

/**
 * Raised when a CPA cannot be built from a template.
 */
public class CPPABuilderException extends Exception {

    public CPPABuilderException(String message) {
        super(message);
    }

    public CPPABuilderException(String message, Throwable cause) {
        super(message, cause);
    }

    public CPPABuilderException(Throwable cause) {
        super(cause);
    }
}
