package com.elronor.webservices.collaboration.ws;

/**
 * A checked exception, so callers must catch it or declare it. The no-argument form leaves both
 * message and cause null.
 */
public class WSBPUserException
    extends Exception
{

    /**
     * Constructer of class WSBPUserException.
     */
    public WSBPUserException() {
    }

    /**
     * Constructer of class WSBPUserException.
     * 
     * @param message The String message to be thrown out
     */
    public WSBPUserException(String message) {
        super(message);

    }

    /**
     * Constructer of class WSBPUserException.
     * 
     * @param message The String message to be thrown out
     * @param cause The Throwable to throw out
     */
    public WSBPUserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructer of class WSBPUserException.
     * 
     * @param cause The Throwable to throw out
     */
    public WSBPUserException(Throwable cause) {
        super(cause);
    }

}
