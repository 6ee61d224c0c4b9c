/*
 * Checked exception for failures in dynamic web service invocation, with the four standard
 * constructors that pass an optional message and cause to Exception.
 */
package com.elronor.webservices.creator.tools;

public class WSDynamicInvokerException extends Exception {

    public WSDynamicInvokerException() {
        super();
    }

    public WSDynamicInvokerException(String message) {
        super(message);
    }

    public WSDynamicInvokerException(String message, Throwable cause) {
        super(message, cause);
    }

    public WSDynamicInvokerException(Throwable cause) {
        super(cause);
    }
}
