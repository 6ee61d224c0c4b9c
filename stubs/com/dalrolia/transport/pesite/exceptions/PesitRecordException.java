// Replacement for the PeSIT protocol engine: a record of the local file cannot be read or written.
package com.dalrolia.transport.pesite.exceptions;

public class PesitRecordException extends Exception {
    public PesitRecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
