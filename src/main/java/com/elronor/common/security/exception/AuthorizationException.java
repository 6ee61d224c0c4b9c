package com.elronor.common.security.exception;

/**
 * This is a custom Exception created to indicate that a User is not authorized to access a resource.
 * 
 * 
 */
public class AuthorizationException extends Exception {
	/**
	 * Extends Exception directly, so a catch of AuthenticationException does not catch it.
	 */
	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String msg) {
		super(msg);
	}
}
