package com.elronor.events2;

/**
 * Thrown to indicate an event system error.
 */
public class EventSystemException extends Exception {

    /**
     * Constructs an EventSystemException with <code>null</code> as the
     * error message.
     */
    public EventSystemException() {
        // no op
    }

    /**
     * Constructs an EventSystemException with the specified detail message.
     * @param s the error message.
     */
    public EventSystemException(String s) {
        super(s);
    }

    /**
     * Constructs a EventSystemException with the specified detail cause.
     * @param cause The cause (A null value is permitted, and indicates
     * that the cause is non-existent or unknown).
     */
    public EventSystemException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an EventSystemException with the specified detail message and cause.
     * @param msg The detail message.
     * @param cause The cause (A null value is permitted, and indicates that the
     * cause is non-existent or unknown).
     */
    public EventSystemException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
