/*
 * A thin SecureSOAPMessageException subtype with the usual four constructors, none adding state;
 * code that catches SecureSOAPMessageException handles it along with the other security exceptions
 * here, and the nested-exception forms keep the underlying cause available.
 */
package com.elronor.webservices.soap.security;

/**
 * An exception occurred and the SOAP Message contained
 * an unsupported algorithm.
 */
public class SOAPMessageUnsupportedAlgorithmException
extends SecureSOAPMessageException {
    public SOAPMessageUnsupportedAlgorithmException() {
            }

    public SOAPMessageUnsupportedAlgorithmException(String exceptionString) {
            super(exceptionString);
            }

    public SOAPMessageUnsupportedAlgorithmException(String exceptionString,
                                                    Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SOAPMessageUnsupportedAlgorithmException(Exception nestedException) {
            super(nestedException);
            }
    }
