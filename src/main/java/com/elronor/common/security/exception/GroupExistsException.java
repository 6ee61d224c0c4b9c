package com.elronor.common.security.exception;

/**
 * An exception raised when group already defined by user is found.
 * 
 * 
 */
public class GroupExistsException extends Exception {
	/**
	 * Checked exception; this form leaves the detail message null.
	 */
	public GroupExistsException() {
		super();
	}

	public GroupExistsException(String msg) {
		super(msg);
	}

	public GroupExistsException(Throwable t) {
		super(t);
	}
}
