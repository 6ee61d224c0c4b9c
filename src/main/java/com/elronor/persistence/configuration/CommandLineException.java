package com.elronor.persistence.configuration;

/**
 * Thrown when the data store configurator's arguments are wrong or cannot be applied.
 */
public class CommandLineException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandLineException(String message) {
        super(message);
    }

    public CommandLineException(String message, Throwable cause) {
        super(message, cause);
    }
}
