package com.elronor.common.security.exception;

/**
 * This is thrown when a login is refused because the license is not valid.
 */
public class LicenseInvalidException extends AuthenticationException {

	public LicenseInvalidException() {
		super();
	}

	public LicenseInvalidException(String message) {
		super(message);
	}

	public LicenseInvalidException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseInvalidException(Throwable cause) {
		super(cause);
	}
}
