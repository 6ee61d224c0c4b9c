package com.elronor.api;

/**
 * Invalid argument was passed to a method or service call.
 */
public class ApiInvalidArgumentException extends ApiInvocationException {

	/**
	 * Extends ApiInvocationException, so a catch of that type also handles this one.
	 */
	public ApiInvalidArgumentException() {
		super();
	}

	public ApiInvalidArgumentException(String s) {
		super(s);
	}

	public ApiInvalidArgumentException(String s, Throwable e) {
		super(s, e);
	}

	public ApiInvalidArgumentException(Throwable e) {
		super(e);
	}

}
