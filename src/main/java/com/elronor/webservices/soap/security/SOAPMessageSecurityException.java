package com.elronor.webservices.soap.security;

/**
 * An exception occurred involving the security elements in the
 * SOAP Message (signature, encryption, compression, etc).
 */
public class SOAPMessageSecurityException
extends SecureSOAPMessageException {
    /**
     * Despite the matching description, this is a subclass of SecureSOAPMessageException, not the
     * same type; catching the base covers both.
     */
    public SOAPMessageSecurityException() {
            }

    public SOAPMessageSecurityException(String exceptionString) {
            super(exceptionString);
            }

    public SOAPMessageSecurityException(String exceptionString,
                                        Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SOAPMessageSecurityException(Exception nestedException) {
            super(nestedException);
            }
    }
