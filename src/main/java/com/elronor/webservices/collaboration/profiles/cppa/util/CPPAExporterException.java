package com.elronor.webservices.collaboration.profiles.cppa.util;

/**
 * Raised when a CPA cannot be exported.
 */
public class CPPAExporterException extends Exception {

    public CPPAExporterException(String message) {
        super(message);
    }

    public CPPAExporterException(String message, Throwable cause) {
        super(message, cause);
    }
}
