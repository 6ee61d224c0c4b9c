package com.elronor.webservices.soap.security;

import com.elronor.webservices.soap.SOAPMessageException;

/**
 * An exception occurred involving the security elements in the
 * SOAP Message (signature, encryption, compression, etc).
 */
public class SecureSOAPMessageException
extends SOAPMessageException {
    /**
     * Common base for the security exceptions in this package; catching it covers them all except
     * SOAPMessageGeneralException, which extends SOAPMessageException directly.
     */
    public SecureSOAPMessageException() {
            }

    public SecureSOAPMessageException(String exceptionString) {
            super(exceptionString);
            }

    public SecureSOAPMessageException(String exceptionString,
                                      Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SecureSOAPMessageException(Exception nestedException) {
            super(nestedException);
            }
    }
