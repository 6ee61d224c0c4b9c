package com.elronor.api;

/**
 * A general exception to wrap all different kinds of exceptions thrown by Request and Response APIs.
 */
public class ApiInvocationException extends Exception {

	/**
	 * Checked exception: extends Exception, so every method declaring it forces callers to handle
	 * it.
	 */
	public ApiInvocationException() {
		super();
	}

	public ApiInvocationException(String s) {
		super(s);
	}

	public ApiInvocationException(String s, Throwable e) {
		super(s, e);
	}

	public ApiInvocationException(Throwable e) {
		super(e);
	}

}
