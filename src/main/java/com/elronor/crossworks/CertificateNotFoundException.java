package com.elronor.crossworks;

import java.security.GeneralSecurityException;

/**
 * Exception bubbled up when one or more certificates are not in the certificate store.
 */
public class CertificateNotFoundException extends GeneralSecurityException {
    /**
     * Create a CertificateNotFoundException.
     */
    public CertificateNotFoundException() {
    }

    /**
     * Create a CertificateNotFoundException with a message.
     * 
     * @param inMsg message for the exception
     */
    public CertificateNotFoundException(String inMsg) {
        // This is not a CertificateValidationException, so it carries no path index and is caught
        // apart from validation failures.
        super(inMsg);
    }
}
