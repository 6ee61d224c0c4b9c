/*
 * Checked exception extending CmsMessageException; every constructor passes the given message and
 * cause straight to the superclass, so handlers may catch this type specifically or through the
 * shared parent.
 */
package com.dalrolia.cmsmsg.exception;

public class CmsMessageVerificationCertificateValidationException extends CmsMessageException {

	public CmsMessageVerificationCertificateValidationException() {
		super();
	}

	public CmsMessageVerificationCertificateValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageVerificationCertificateValidationException(String message) {
		super(message);
	}

	public CmsMessageVerificationCertificateValidationException(Throwable cause) {
		super(cause);
	}

}
