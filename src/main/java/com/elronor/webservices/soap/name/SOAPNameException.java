/*
 * Exception type declared by SOAPName.create; its four constructors pass message and cause
 * straight to SOAPRuntimeException.
 */
package com.elronor.webservices.soap.name;

import com.elronor.webservices.soap.SOAPRuntimeException;

public class SOAPNameException extends SOAPRuntimeException {

    public SOAPNameException() {
    }

    public SOAPNameException(String message) {
        super(message);
    }

    public SOAPNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public SOAPNameException(Throwable cause) {
        super(cause);
    }
}
