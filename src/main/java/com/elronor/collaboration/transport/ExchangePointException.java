/*
 * Checked exception for failures while modifying exchange points; each of its constructors
 * forwards its message and cause unchanged to Exception.
 */
package com.elronor.collaboration.transport;

/**
 * An exception raised when modifying {@link ExchangePoint}s.
 */
public class ExchangePointException extends Exception {

    public ExchangePointException() {
	super();
    }


    public ExchangePointException(String message) {
	super(message);
    }

    public ExchangePointException(String message, Throwable cause) {
	super(message, cause);
    }

    public ExchangePointException(Throwable cause) {
	super(cause);
    }

}
