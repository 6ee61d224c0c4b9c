/*
 * Checked exception for a failed CPA import; CPPANotSignedException and
 * CPPASignatureValidationException extend it, so one catch covers both signature failures.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

/**
 * Raised when a CPA cannot be imported.
 */
public class CPPAImporterException extends Exception {

    public CPPAImporterException(String message) {
        super(message);
    }

    public CPPAImporterException(String message, Throwable cause) {
        super(message, cause);
    }

    public CPPAImporterException(Throwable cause) {
        super(cause);
    }
}
