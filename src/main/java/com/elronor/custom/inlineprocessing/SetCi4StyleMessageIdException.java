package com.elronor.custom.inlineprocessing;

/**
 * Exceptions thrown by {@link SetCi4StyleMessageId}.
 */
public class SetCi4StyleMessageIdException extends Exception {

    /**
     * Simple Constructor.
     */
    public SetCi4StyleMessageIdException() {
        // SetCi4StyleMessageId only throws the message-only form. The other constructors mirror
        // those of Exception so a cause can be attached and shown in the logged warning.
        super();
    }
    /**
     * Constructor that accepts a String message.
     * @param message describing the exception.
     */
    public SetCi4StyleMessageIdException(String message) {
        super(message);
    }
    /**
     * Constructor that accepts a String message and reference to another exception.
     * @param message describing the exception.
     * @param exception which this exception was caused by.
     */
    public SetCi4StyleMessageIdException(String message, Throwable exception) {
        super(message, exception);
    }
    /**
     * Constructor that accepts a reference to another exception.
     * @param exception which this exception was caused by.
     */
    public SetCi4StyleMessageIdException(Throwable exception) {
        super(exception);
    }
}
