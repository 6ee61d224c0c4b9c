package com.elronor.crossworks.x509;

/**
 * A <code>NoncompliantX509CertificateException</code> indicates that the X.509
 * certificate does not conform to the X.509 certificate specification.
 */
public class NoncompliantX509CertificateException
  extends InsaneX509CertificateException {

	/**
	 * Constructor.
	 */
	public NoncompliantX509CertificateException() {
		// Subclass of InsaneX509CertificateException, so handlers of the broader "reasonableness"
		// failure also receive specification violations.
		super();
	}

	/**
	 * Constructor.
	 * @param reason      a message describing what caused the exception.
	 */
	public NoncompliantX509CertificateException(String reason) {
		super(reason);
	}

	/**
	 * Constructor.
	 * @param reason      a message describing what caused the exception.
	 * @param cause       the cause of the failure.
	 */
	public NoncompliantX509CertificateException(String reason, Throwable cause) {
		super(reason, cause);
	}

	/**
	 * Constructor.
	 * @param cause       the cause of the failure.
	 */
	public NoncompliantX509CertificateException(Throwable cause) {
		super(cause);
	}
}
