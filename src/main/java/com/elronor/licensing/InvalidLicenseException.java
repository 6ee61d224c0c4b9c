package com.elronor.licensing;

/**
 * This exception indicates that there is an invalid data element in the license file.
 **/

public class InvalidLicenseException extends LicenseException {

	/**
	 * creates an InvalidLicenseException.
	 */
	public InvalidLicenseException() {
		// Creates the exception with no message. ClusterLicense always passes a message or a cause
		// instead.
		super();
	}

	/**
	 * creates an InvalidLicenseException with the specified message.
	 * 
	 * @param msg
	 *          a string containing the reason for the exception.
	 */
	public InvalidLicenseException(String msg) {
		super(msg);
	}

	/**
	 * creates an InvalidLicenseException with the specified message.
	 * 
	 * @param msg
	 *          a string containing the reason for the exception.
	 * @param cause
	 *          The underlying exception that caused this InvalidLicenseException.
	 */
	public InvalidLicenseException(String msg, Throwable cause) {
		// ClusterLicense wraps ParseException and JDOMException here, with the cause's toString as
		// the message.
		super(msg, cause);
	}
}
