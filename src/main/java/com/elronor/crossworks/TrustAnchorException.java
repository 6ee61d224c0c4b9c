package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * An exception for trust anchor errors that occur during certificate
 * validation.  
 */
public class TrustAnchorException extends CertificateValidationException {
	/**
	 * Creates a new instance of TrustAnchorException 
	 */
	public TrustAnchorException(String message){
		super(message);
	}
	
	public TrustAnchorException(String message, int baseErrorCode){
		super(message, baseErrorCode);
	}
	
	/**
	 * Carries the underlying cause and the certificate path being validated along with the error
	 * code.
	 */
	public TrustAnchorException(String message, Throwable cause, CertPath certPath, int baseErrorCode) {
		super(message, cause, certPath, baseErrorCode);
	}
}
