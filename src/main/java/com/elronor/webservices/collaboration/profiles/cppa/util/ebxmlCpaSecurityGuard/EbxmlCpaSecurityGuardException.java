package com.elronor.webservices.collaboration.profiles.cppa.util.ebxmlCpaSecurityGuard;

/**
 * ebXML cpa security guard exception class.
 */
public class EbxmlCpaSecurityGuardException extends Exception {

	/**
	 * Default constructor.
	 */
	public EbxmlCpaSecurityGuardException() {
		// Leaves both the detail message and the cause null.
		super();
	}

	/**
	 * Constructor with error message.
	 *
     * @param message the <code>String</code> containing the detail message
	 */
	public EbxmlCpaSecurityGuardException(String message) {
		super(message);
	}

	/**
	 * Constructor with error message and <code>Throwable</code> object.
	 *
	 * @param message the <code>String</code> containing the detail message
	 * @param cause the offending <code>Throwable</code>
	 */
	public EbxmlCpaSecurityGuardException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor with <code>cause</code>.
	 * The detail message is set to <code>cause.toString()</code>.
	 *
	 * @param cause The offending <code>Throwable</code>.
	 */
	public EbxmlCpaSecurityGuardException(Throwable cause) {
		// Throwable sets the detail message from the cause, or leaves it null when the cause is
		// null.
		super(cause);
	}

}
