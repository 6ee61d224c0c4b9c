package com.elronor.collaboration.errorprocessor;

/**
 * Exception thrown by the error processors
 * 
 * 
 */
public class ErrorProcessorException extends Exception {

    /**
     * Constructor
     */
    public ErrorProcessorException() {
        super();
    }

    /**
     * Constructor
     * 
     * @param message
     *            - the exception message
     */
    public ErrorProcessorException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     *            - the exception message
     * @param e
     *            - the root Throwable
     */
    public ErrorProcessorException(String message, Throwable e) {
        // Keeps e as the cause so the underlying persistence failure stays in the stack trace.
        super(message, e);
    }

    /**
     * Constructor
     * 
     * @param e
     *            - the root Throwable
     */
    public ErrorProcessorException(Throwable e) {
        super(e);
    }
}
