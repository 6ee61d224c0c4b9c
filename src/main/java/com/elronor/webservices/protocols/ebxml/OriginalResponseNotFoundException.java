package com.elronor.webservices.protocols.ebxml;

import javax.xml.soap.SOAPException;

/**
 * An <code>OriginalResponseNotFoundException</code> occurs when a synchronous
 * request is sent and a corresponding response cannot be found.
 */
public class OriginalResponseNotFoundException extends SOAPException {

    /**
     * This subclasses SOAPException, so it is checked and handlers for SOAPException receive it.
     * Every constructor only delegates to the superclass.
     */
    public OriginalResponseNotFoundException() {
    }

    public OriginalResponseNotFoundException(String message) {
        super(message);
    }

    public OriginalResponseNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public OriginalResponseNotFoundException(Throwable cause) {
        super(cause);
    }
}
