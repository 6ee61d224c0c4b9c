package com.elronor.common.security.exception;

/**
 * An exception raised when group is not found.
 * 
 * 
 */
public class GroupNotFoundException extends Exception {
	/**
	 * Checked exception; the Throwable form takes its message from the cause's toString.
	 */
	public GroupNotFoundException() {
		super();
	}

	public GroupNotFoundException(String msg) {
		super(msg);
	}

	public GroupNotFoundException(Throwable t) {
		super(t);
	}
}
