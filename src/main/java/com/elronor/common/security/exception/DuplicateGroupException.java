package com.elronor.common.security.exception;

/**
 * An exception raised when duplicate group is found.
 * 
 * 
 */
public class DuplicateGroupException extends Exception {

	public DuplicateGroupException() {
		super();

	}

	public DuplicateGroupException(String arg0) {
		super(arg0);

	}

	public DuplicateGroupException(Throwable arg0) {
		super(arg0);

	}

	/**
	 * Checked exception, and the only constructor here that keeps both the message and the cause.
	 */
	public DuplicateGroupException(String arg0, Throwable arg1) {
		super(arg0, arg1);

	}

}
