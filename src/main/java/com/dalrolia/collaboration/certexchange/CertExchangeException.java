package com.dalrolia.collaboration.certexchange;

/**
 * Certificate Exchange Exception.
 * Base Exception for all exceptions in this package.
 *
 */
public class CertExchangeException extends Exception {

	/* (non-Javadoc)
	 * @see java.lang.Exception#Exception()
	 */
	public CertExchangeException() {
		// This is checked, and every constructor passes its arguments unchanged to Exception, so
		// message and cause behave as in the standard class.
		super();
	}

	/* (non-Javadoc)
	 * @see java.lang.Exception#Exception(String, Throwable)
	 */
	public CertExchangeException(String message, Throwable cause) {
		super(message, cause);
	}

	/* (non-Javadoc)
	 * @see java.lang.Exception#Exception(String)
	 */
	public CertExchangeException(String message) {
		super(message);
	}

	/* (non-Javadoc)
	 * @see java.lang.Exception#Exception(Throwable)
	 */
	public CertExchangeException(Throwable cause) {
		super(cause);
	}

}
