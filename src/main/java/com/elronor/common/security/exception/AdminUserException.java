package com.elronor.common.security.exception;

/**
 * An exception raised when attempt reset collaborator is made when admin user does not exists.
 * 
 * 
 */
public class AdminUserException extends Exception {
	/**
	 * Checked exception: every thrower must declare it, and every caller must catch or rethrow it.
	 */
	public AdminUserException() {
		super();
	}

	public AdminUserException(String msg) {
		super(msg);
	}

	public AdminUserException(Throwable t) {
		super(t);
	}
}
