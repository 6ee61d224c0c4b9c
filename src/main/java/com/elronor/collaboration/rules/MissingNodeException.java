package com.elronor.collaboration.rules;

/**
 * MissingNodeException is the exception used to report missing collaboration nodes while processing a
 * message.
 * 
 */
public class MissingNodeException extends CollaborationWithErrorCodeException {

	/**
	 * Public constructor
	 * 
	 * @param e_code
	 *            Error code corresponding to this exception.
	 */
	public MissingNodeException (String e_code) {
		// Adds no state of its own. Every constructor passes its arguments unchanged to
		// CollaborationWithErrorCodeException, so callers can catch a missing node separately.
		super(e_code);
	}

	/**
	 * Constructor
	 * 
	 * @param e_code
	 *            error code
	 * @param args
	 *            exception data
	 */
	public MissingNodeException (String e_code, String args) {
		super(e_code,args);
	}

	/**
	 * Constructor
	 * 
	 * @param e_code
	 *            error code
	 * @param args
	 *            exception data
	 * @param t
	 *            exception data
	 */
	public MissingNodeException (String e_code,String args,Throwable t) {
		super(e_code,args,t);
	}

	/**
	 * Constructor
	 * 
	 * @param e_code
	 *            error code
	 * @param t
	 *            exception data
	 */
	public MissingNodeException (String e_code,Throwable t) {
		super(e_code,t);
	}

}
