package com.elronor.webservices.protocols.ws.security;

/**
 * This exception captures the scenario where the recipient cannot obtain the be security
 * token necessary to process the message element.
 * 
 */
public class WSSSecurityTokenUnavailableException extends WSSException {

	public WSSSecurityTokenUnavailableException() {
		super();
	}

	public WSSSecurityTokenUnavailableException(String message) {
		super(message);
	}

	public WSSSecurityTokenUnavailableException(String message, Exception ex) {
		super(message, ex);
	}

	public WSSSecurityTokenUnavailableException(Exception ex) {
		super(ex);
	}
	
	/**
	 * This is the only behavior of its own, so the exception reports SECURITY_TOKEN_UNAVAILABLE.
	 * The constructors pass straight through to WSSException.
	 */
	@Override
	protected WSSFaultCode getFaultCode() {
		return WSSFaultCode.SECURITY_TOKEN_UNAVAILABLE;
	}
}
