package com.elronor.jobengine;

/**
 * The outcome of a chore: success, or an error with a message.
 */
public abstract class FinalStatus {

    private final String message;

    protected FinalStatus(String message) {
        this.message = message;
    }

    public abstract boolean isError();

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (isError() ? "Error: " : "Success: ") + message;
    }
}
