/*
 * Checked exception raised by BPSSToCPATemplate for party lookup, BPSS parsing and certificate
 * failures; it offers the four usual Exception constructors so a cause can be wrapped.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.util;

public class BPSSToCPATemplateException extends Exception {

	public BPSSToCPATemplateException() {
		super();
	}

	public BPSSToCPATemplateException(String message) {
		super(message);
	}

	public BPSSToCPATemplateException(String message, Throwable cause) {
		super(message, cause);
	}

	public BPSSToCPATemplateException(Throwable cause) {
		super(cause);
	}

}
