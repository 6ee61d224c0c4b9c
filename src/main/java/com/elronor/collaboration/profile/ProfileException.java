package com.elronor.collaboration.profile;

/**
 *  Profile exception.
 */
public class ProfileException extends Exception {

    /**
     * Instantiate a new profile exception.
     *
     * @param msg the message
     */
    public ProfileException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying cause so it is reported with this exception.
     */
    public ProfileException(String msg, Throwable e) {
        super(msg, e);
    }
}
