package com.elronor.persistence.providers.jpa.openjpa;

/** This exception wraps any Exception that occurs on commit.
 *
 */
public class CommitFailedException extends RuntimeException{


    /**
     * The wrapped exception becomes the cause, so its message and stack trace are kept.
     */
    public CommitFailedException(Exception e){
        super(e);
    }

}
