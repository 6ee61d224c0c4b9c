package com.elronor.webservices.collaboration.profiles.cppa.util;

/**
 * Raised when the signature of a CPA does not verify; the message can name the location in the
 * CPA that failed and the detail reported for it.
 */
public class CPPASignatureValidationException extends CPPAImporterException {

    public CPPASignatureValidationException(String message, Throwable cause) {
        this(message, null, null, cause);
    }

    public CPPASignatureValidationException(String statement, String location, String detail) {
        this(statement, location, detail, null);
    }

    public CPPASignatureValidationException(String statement, String location, String detail, Throwable cause) {
        super(statement + (location == null ? "" : " [" + location + "]") + (detail == null ? "" : ": " + detail), cause);
    }
}
