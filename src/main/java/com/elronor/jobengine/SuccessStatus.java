package com.elronor.jobengine;

/**
 * The status of a chore that did its work.
 */
public class SuccessStatus extends FinalStatus {

    public SuccessStatus() {
        super("completed");
    }

    @Override
    public boolean isError() {
        return false;
    }
}
