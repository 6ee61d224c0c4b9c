package com.elronor.webservices.protocols.ebxml.mmdGenerator;

/**
 * This class is used to flag any errors that occured in the MMDGenerator.
 * 
 * @see Exception
 */

public class MmdGeneratorException
	extends Exception
{

    /**
     * Default constructor.
     */
    public MmdGeneratorException() {
	super();
    }

    /**
     * Constructor.
     * 
     * @param msg message to be passed to parent class
     */
    public MmdGeneratorException(String msg) {
	super(msg);
    }

    /**
     * Constructor.
     * 
     * @param message message to be passed to parent class
     * @param cause error that occurred
     */
    public MmdGeneratorException(String message, Throwable cause) {
	// Keeps the underlying parser or I/O failure as the cause, while getMessage returns the given
	// message.
	super(message, cause);
    }

    /**
     * Constructor.
     * 
     * @param cause error that occurred
     */
    public MmdGeneratorException(Throwable cause) {
	// With only a cause, getMessage returns the cause's toString, or null when the cause is null.
	super(cause);
    }

}
