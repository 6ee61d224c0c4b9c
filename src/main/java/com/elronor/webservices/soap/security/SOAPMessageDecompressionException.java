/*
 * Adds no state to SecureSOAPMessageException; its four constructors only forward an optional
 * message and nested cause, so handlers can catch this case apart from its sibling security
 * exceptions.
 */
package com.elronor.webservices.soap.security;

public class SOAPMessageDecompressionException
extends SecureSOAPMessageException {
    public SOAPMessageDecompressionException() {
            }

    public SOAPMessageDecompressionException(String exceptionString) {
            super(exceptionString);
            }

    public SOAPMessageDecompressionException(String exceptionString,
                                             Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SOAPMessageDecompressionException(Exception nestedException) {
            super(nestedException);
            }
    }
