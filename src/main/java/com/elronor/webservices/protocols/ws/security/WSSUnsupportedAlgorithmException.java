/*
 * Signals that an incoming message uses an algorithm the recipient does not understand or
 * implement, and carries the fault code for that case.
 */
package com.elronor.webservices.protocols.ws.security;

/**
 * Exception representing encountered algorithm not understood
 * or implemented by the recipient.
 * 
 */
public class WSSUnsupportedAlgorithmException extends WSSException {

	public WSSUnsupportedAlgorithmException() {
		super();
	}

	public WSSUnsupportedAlgorithmException(String message) {
		super(message);
	}

	public WSSUnsupportedAlgorithmException(String message, Exception ex) {
		super(message, ex);
	}

	public WSSUnsupportedAlgorithmException(Exception ex) {
		super(ex);
	}
	
	/**
	 * Returns the fault code that marks this exception as an unsupported-algorithm fault.
	 */
	@Override
	protected WSSFaultCode getFaultCode() {
		return WSSFaultCode.UNSUPPORTED_ALGORITHM;
	}
}
