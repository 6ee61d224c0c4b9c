package com.elronor.persistence.upgrade;

/**
 * Thrown when a schema or data upgrade step fails.
 */
public class UpgradeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpgradeException(String message) {
		super(message);
	}

	public UpgradeException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpgradeException(Throwable cause) {
		super(cause);
	}
}
