/*
 * Checked exception type whose four constructors pass nothing, a message, a cause, or both
 * straight to Exception, so callers must declare or catch it.
 */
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

	public DuplicateGroupException(String message) {
		super(message);

	}

	public DuplicateGroupException(Throwable cause) {
		super(cause);

	}

	public DuplicateGroupException(String message, Throwable cause) {
		super(message, cause);

	}

}
