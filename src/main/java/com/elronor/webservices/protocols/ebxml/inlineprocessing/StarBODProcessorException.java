/*
 * Checked exception for STAR BOD detection and parsing failures. StarBODProcessor catches it and
 * rejects the message with its text.
 */
package com.elronor.webservices.protocols.ebxml.inlineprocessing;

public class StarBODProcessorException extends Exception {

    public StarBODProcessorException() {
        super();
    }

    public StarBODProcessorException(String message) {
        super(message);
    }

    public StarBODProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

    public StarBODProcessorException(Throwable cause) {
        super(cause);
    }
}
