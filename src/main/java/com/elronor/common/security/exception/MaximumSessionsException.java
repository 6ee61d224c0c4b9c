package com.elronor.common.security.exception;

/**
 * The Concurrent Login Control has been turned on and the number of sessions that the user can have has been
 * exceeded.
 */
public class MaximumSessionsException extends AuthenticationException {
	/** Constructor with No Parameters **/
	public MaximumSessionsException() {
		// Carries no session count or limit; any such numbers must go into the message.
		super();
	}

	/**
	 * Constructor with String parameter indicating the exception message itself
	 */
	public MaximumSessionsException(String msg) {
		super(msg);
	}

}
