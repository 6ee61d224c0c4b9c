package com.elronor.crossworks.x509;

import java.security.GeneralSecurityException;

/**
 * An <code>InsaneX509CertificateException</code> indicates that the X.509
 * certificate does not conform to the 
 * "reasonableness" requirements.
 */
public class InsaneX509CertificateException extends GeneralSecurityException {

	/**
	 * Constructor.
	 */
	public InsaneX509CertificateException() {
		// Base of the certificate sanity failures, so catching this type also catches
		// NoncompliantX509CertificateException.
		super();
	}

	/**
	 * Constructor.
	 * @param reason      a message describing what failed the "reasonableness"
	 *                    test.
	 */
	public InsaneX509CertificateException(String reason) {
		super(reason);
	}

	/**
	 * Constructor.
	 * @param reason      a message describing what failed the "reasonableness"
	 *                    test.
	 * @param cause       the cause of the failure.
	 */
	public InsaneX509CertificateException(String reason, Throwable cause) {
	    super(reason, cause);
	}

	/**
	 * Constructor.
	 * @param cause       the cause of the failure.
	 */
	public InsaneX509CertificateException(Throwable cause) {
	    // The cause's toString becomes the message, as GeneralSecurityException does for this
	    // form.
	    super(cause);
	}
}
