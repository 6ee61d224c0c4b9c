/*
 * Checked SOAPException subtype for SOAP version problems; each constructor only forwards its
 * message and cause to SOAPException.
 */
package com.elronor.webservices.soap;

import javax.xml.soap.SOAPException;

public class SOAPVersionException extends SOAPException {

    public SOAPVersionException() {}

    public SOAPVersionException(String message) {
        super(message);
    }

    public SOAPVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public SOAPVersionException(Throwable cause) {
        super(cause);
    }
}
