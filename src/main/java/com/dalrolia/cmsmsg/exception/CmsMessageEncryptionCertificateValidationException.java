/*
 * Checked exception type under CmsMessageException; its four constructors hand the message and
 * cause to the superclass unchanged, so callers can catch it alone or as CmsMessageException.
 */
package com.dalrolia.cmsmsg.exception;

public class CmsMessageEncryptionCertificateValidationException extends CmsMessageException {

	public CmsMessageEncryptionCertificateValidationException() {
		super();
	}

	public CmsMessageEncryptionCertificateValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsMessageEncryptionCertificateValidationException(String message) {
		super(message);
	}

	public CmsMessageEncryptionCertificateValidationException(Throwable cause) {
		super(cause);
	}

}
