/*
 * Extends SOAPMessageException directly rather than SecureSOAPMessageException, so handlers that
 * catch only SecureSOAPMessageException let it through; its constructors just forward an optional
 * message and nested cause.
 */
package com.elronor.webservices.soap.security;

import com.elronor.webservices.soap.SOAPMessageException;

public class SOAPMessageGeneralException
extends SOAPMessageException {

    public SOAPMessageGeneralException() {
            }

    public SOAPMessageGeneralException(String exceptionString) {
            super(exceptionString);
            }

    public SOAPMessageGeneralException(String exceptionString,
                                       Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SOAPMessageGeneralException(Exception nestedException) {
            super(nestedException);
            }
    }
