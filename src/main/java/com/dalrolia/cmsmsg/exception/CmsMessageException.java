package com.dalrolia.cmsmsg.exception;

/**
 * Exception thrown on CMS message failure that encompasses more specific
 * Exceptions.
 * 
 */
public abstract class CmsMessageException extends Exception {

	/**
	 * Because the class is abstract, only its subclasses can be thrown; as a checked exception
	 * they must be declared or caught.
	 */
	public CmsMessageException() {
		super();
	}

	public CmsMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageException(String message) {
		super(message);
	}

	public CmsMessageException(Throwable cause) {
		super(cause);
	}

}
