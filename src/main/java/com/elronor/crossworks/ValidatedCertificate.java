package com.elronor.crossworks;

import java.security.cert.Certificate;

/**
 * An encapsulation of information about the result of certificate validation.
 */
public class ValidatedCertificate {
	Certificate cert;
	boolean trusted;
	
	/**
	 * Neither argument is checked; toString needs a non-null certificate.
	 */
	public ValidatedCertificate(boolean isTrusted, Certificate c) {
		trusted = isTrusted;
		cert = c;
	}
	
	/**
	 * Returns whether a certificate is trusted or not.
	 * 
	 * @return <code>true</code> if the certificate is trusted, 
	 * <code>false</code> if not.
	 */
	public boolean isTrusted() {
		return trusted;
	}

	/**
	 * Gets the certificate that was validated.
	 * 
	 * @return The {@link java.security.cert.Certificate} that was validated.
	 */
	public Certificate getValidatedCertificate() {
		return cert;
	}
	
	/**
	 * Output is the certificate's own text, a newline, then "Trusted: true" or "Trusted: false"
	 * and another newline.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		
		str.append(getValidatedCertificate().toString());
		str.append("\n");
		str.append("Trusted: " + isTrusted() + "\n");
		
		return str.toString();
	}
}
