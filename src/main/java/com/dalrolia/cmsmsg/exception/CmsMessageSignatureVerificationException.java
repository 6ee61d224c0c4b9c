package com.dalrolia.cmsmsg.exception;

/**
 * The CmsMessageSignatureVerificationException is thrown if the verification of
 * a message's signature fails.
 * 
 */
public class CmsMessageSignatureVerificationException extends CmsMessageException {

	/**
	 * Because it is a separate type, a failed signature check can be caught apart from the
	 * certificate validation failures.
	 */
	public CmsMessageSignatureVerificationException() {
		super();
	}

	public CmsMessageSignatureVerificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageSignatureVerificationException(String message) {
		super(message);
	}

	public CmsMessageSignatureVerificationException(Throwable cause) {
		super(cause);
	}

}
