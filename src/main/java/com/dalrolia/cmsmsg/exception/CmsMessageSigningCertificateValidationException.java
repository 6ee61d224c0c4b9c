/*
 * Checked subclass of CmsMessageException with no state of its own, whose constructors forward
 * message and cause unchanged so it can be caught alone or through its parent.
 */
package com.dalrolia.cmsmsg.exception;

public class CmsMessageSigningCertificateValidationException extends CmsMessageException {

	public CmsMessageSigningCertificateValidationException() {
		super();
	}

	public CmsMessageSigningCertificateValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageSigningCertificateValidationException(String message) {
		super(message);
	}

	public CmsMessageSigningCertificateValidationException(Throwable cause) {
		super(cause);
	}

}
