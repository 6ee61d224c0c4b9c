/*
 * Carries no fields of its own: every constructor hands an optional message and nested exception
 * to SecureSOAPMessageException, and the no-argument one relies on that superclass's implicit
 * no-argument constructor.
 */
package com.elronor.webservices.soap.security;

/**
 * The SOAP message is expected to be signed but was not.
 */
public class SOAPMessageNotSignedException
extends SecureSOAPMessageException {
    public SOAPMessageNotSignedException() {
            }

    public SOAPMessageNotSignedException(String exceptionString) {
            super(exceptionString);
            }

    public SOAPMessageNotSignedException(String exceptionString,
                                         Exception nestedException) {
            super(exceptionString,nestedException);
            }

    public SOAPMessageNotSignedException(Exception nestedException) {
            super(nestedException);
            }
    }
