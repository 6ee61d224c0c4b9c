package com.elronor.collaboration.rules;

/**
 * Exception thrown upon failure during a file format transformation.
 */
public class FileFormatTransformationException extends CollaborationWithErrorCodeException {

	/**
	 * Creates a new exception that is a part of the collaboration system but
	 * with a specified error code but no details message.
	 * @param errorCode An error code
	 */
	public FileFormatTransformationException(String errorCode)  {
		// Each constructor only passes its arguments to the superclass, which holds the error
		// code, message and cause; this class adds no state.
		super(errorCode);
	}

	/**
	* Creates a new exception that is a part of the collaboration system but
	* with a specified error code and a text message.
	* @param errorCode An error code
	* @param msg The message details
	*/
	public FileFormatTransformationException(String errorCode, String msg) {
		super(errorCode, msg);
	}

	/**
	* Creates a new exception that is a part of the collaboration system but
	* with a specified error code.  The cause is non-null.
	* @param errorCode An error code
	* @param t The cause of the inner exception
	*/
	public FileFormatTransformationException(String errorCode, Throwable t) {
		// Use this form when wrapping a failure that has no extra message; the cause should not be
		// null.
		super(errorCode, t);
	}

	/**
	* Creates a new exception that is a part of the collaboration system but
	* with a specified error code and a text message.  The cause is non-null.
	* @param errorCode An error code
	* @param msg The message details
	* @param t The cause of the inner exception
	*/
	public FileFormatTransformationException(String errorCode, String msg, Throwable t) {
		super(errorCode, msg, t);
	}
}
