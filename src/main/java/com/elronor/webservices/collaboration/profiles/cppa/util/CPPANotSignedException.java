package com.elronor.webservices.collaboration.profiles.cppa.util;

/**
 * Raised when a CPA whose signature is to be checked carries no signature.
 */
public class CPPANotSignedException extends CPPAImporterException {

    public CPPANotSignedException(String message) {
        super(message);
    }
}
