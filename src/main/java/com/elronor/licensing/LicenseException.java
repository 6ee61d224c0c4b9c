package com.elronor.licensing;

/**
 * Base class of the license failures: the license file is missing, invalid or expired, or it
 * does not grant what was asked for.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException() {
		super();
	}

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
