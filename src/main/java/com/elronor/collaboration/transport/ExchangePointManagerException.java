package com.elronor.collaboration.transport;

/**
 * Signals a problem which occured in the ExchangePointManager.
 */
public class ExchangePointManagerException extends
        ExchangePointException {

    /**
     * Each constructor hands its arguments straight to ExchangePointException; this class adds no
     * state.
     */
    public ExchangePointManagerException() {
    }

    /**
     * @param msg
     */
    public ExchangePointManagerException(String msg) {
        super(msg);
    }

    /**
     * @param msg
     * @param cause
     */
    public ExchangePointManagerException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * @param cause
     */
    public ExchangePointManagerException(Throwable cause) {
        super(cause);
    }
}
