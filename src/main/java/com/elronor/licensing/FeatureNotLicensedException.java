package com.elronor.licensing;

/**
 * This exception indicates that a particular feature or node type is not licensed.
 **/

public class FeatureNotLicensedException extends LicenseException {

	/**
	 * creates a FeatureNotLicensedException.
	 */
	public FeatureNotLicensedException() {
		// Creates the exception with no message. getFeatureValue and getFeatureDescription throw
		// this form when a name is absent from the features map.
		super();
	}

	/**
	 * creates a FeatureNotLicensedException with a specified message.
	 * 
	 * @param msg
	 *          a String containing the reason for the exception.
	 */
	public FeatureNotLicensedException(String msg) {
		super(msg);
	}

	/**
	 * creates a FeatureNotLicensedException with a specified message.
	 * 
	 * @param msg
	 *          a String containing the reason for the exception.
	 * @param cause
	 *          The underlying exception that caused this FeatureNotLicensedException.
	 */
	public FeatureNotLicensedException(String msg, Throwable cause) {
		// getFeatureValue uses this form to wrap NodeTypeNotLicensedException, passing that
		// exception's toString as the message.
		super(msg, cause);
	}

}
