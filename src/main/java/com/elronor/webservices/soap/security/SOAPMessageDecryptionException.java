/*
 * A stateless SecureSOAPMessageException subtype whose constructors pass an optional message and
 * wrapped cause upward; catching SecureSOAPMessageException catches it too, but catching this type
 * misses its siblings.
 */
package com.elronor.webservices.soap.security;

public class SOAPMessageDecryptionException
extends SecureSOAPMessageException {
    public SOAPMessageDecryptionException() {
            }

    public SOAPMessageDecryptionException(String exceptionString) {
            super(exceptionString);
            }

    public SOAPMessageDecryptionException(String exceptionString,
                                          Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SOAPMessageDecryptionException(Exception nestedException) {
            super(nestedException);
            }
    }
