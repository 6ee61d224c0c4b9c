package com.elronor.businessprotocols.pesit;

/**
* fatal configuration exception
*/
public class PesitConfigurationException extends RuntimeException {

    /**
     * Default constructor.
     */
    public PesitConfigurationException() {
        // Unchecked, so it propagates without throws clauses and callers are not forced to catch
        // it.
        super();
    }

    /**
     * Constructor taking custom exception message.
     * @param message  exception message
     */
    public PesitConfigurationException(String message) {
        super(message);
    }
    /**
     * Constructor taking custom exception message and cause.
     * @param message  exception message
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).  (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent or unknown.)
     */

    public PesitConfigurationException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so its stack trace stays attached to the
        // configuration error.
        super(message, cause);
    }

    /**
     * Constructor taking exception cause.
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).  (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public PesitConfigurationException(Throwable cause) {
        super(cause);
    }
}
