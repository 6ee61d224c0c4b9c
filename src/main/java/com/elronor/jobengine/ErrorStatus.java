package com.elronor.jobengine;

/**
 * The status of a chore that failed; the message says why.
 */
public class ErrorStatus extends FinalStatus {

    public ErrorStatus(String message) {
        super(message);
    }

    @Override
    public boolean isError() {
        return true;
    }
}
