package com.elronor.webservices.protocols.ebxml.validators;

import javax.xml.soap.SOAPException;

/**
 * This class provides an exception class for unexpected errors while performing message semantics
 * validation on messages.
 *
 */

public class MsgSemanticsValidatorException extends SOAPException {
	/**
	 * @see javax.xml.soap.SOAPException#SOAPException()
	 */
	public MsgSemanticsValidatorException() {
		super();
	}
	/**
	 * @see javax.xml.soap.SOAPException#SOAPException(java.lang.String)
	 */
	public MsgSemanticsValidatorException(String message) {
		super(message);
	}
	/**
	 * @see javax.xml.soap.SOAPException#SOAPException(java.lang.String, java.lang.Throwable)
	 */
	public MsgSemanticsValidatorException(String message, Throwable cause) {
		// validate() uses this form to wrap any exception raised during the checks, keeping the
		// original as the cause. Because this extends SOAPException, SOAPException handlers catch
		// it too.
		super(message, cause);
	}
	/**
	 * @see javax.xml.soap.SOAPException#SOAPException(java.lang.Throwable)
	 */
	public MsgSemanticsValidatorException(Throwable cause) {
		super(cause);
	}
}
