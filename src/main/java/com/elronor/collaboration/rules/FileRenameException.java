package com.elronor.collaboration.rules;

/**
 * Exception thrown upon failure to rename a collaboration object.
 */
public class FileRenameException extends CollaborationWithErrorCodeException {

	/**
	 * Creates a new exception that is a part of the collaboration system but
	 * with a specified error code but no details message.
	 * @param errorCode An error code
	 */
	public FileRenameException(String errorCode)  {
		// Every constructor hands its arguments straight to the superclass, which keeps the error
		// code, message and cause; nothing is stored here.
		super(errorCode);
	}

	/**
	* Creates a new exception that is a part of the collaboration system but
	* with a specified error code and a text message.
	* @param errorCode An error code
	* @param msg The message details
	*/
	public FileRenameException(String errorCode, String msg) {
		super(errorCode, msg);
	}

	/**
	* Creates a new exception that is a part of the collaboration system but
	* with a specified error code.  The cause is non-null.
	* @param errorCode An error code
	* @param t The cause of the inner exception
	*/
	public FileRenameException(String errorCode, Throwable t) {
		// This form wraps a failure without a separate message; a non-null cause is expected.
		super(errorCode, t);
	}

	/**
	* Creates a new exception that is a part of the collaboration system but
	* with a specified error code and a text message.  The cause is non-null.
	* @param errorCode An error code
	* @param msg The message details
	* @param t The cause of the inner exception
	*/
	public FileRenameException(String errorCode, String msg, Throwable t) {
		super(errorCode, msg, t);
	}
}
