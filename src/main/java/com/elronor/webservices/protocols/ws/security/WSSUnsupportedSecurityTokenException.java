package com.elronor.webservices.protocols.ws.security;

/**
 * This class captures the exception scenarios where the security
 * token is not understood or supported by the recipient.
 * 
 */
public class WSSUnsupportedSecurityTokenException extends WSSException {

	public WSSUnsupportedSecurityTokenException() {
		super();
	}

	public WSSUnsupportedSecurityTokenException(String message) {
		super(message);
	}

	public WSSUnsupportedSecurityTokenException(String message, Exception ex) {
		super(message, ex);
	}

	public WSSUnsupportedSecurityTokenException(Exception ex) {
		super(ex);
	}
	
	/**
	 * This overrides only the fault code, so the exception reports UNSUPPORTED_SECURITY_TOKEN. The
	 * constructors pass straight through to WSSException.
	 */
	@Override
	protected WSSFaultCode getFaultCode() {
		return WSSFaultCode.UNSUPPORTED_SECURITY_TOKEN;
	}
}
