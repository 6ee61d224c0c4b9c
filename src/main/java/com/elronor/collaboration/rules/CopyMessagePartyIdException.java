package com.elronor.collaboration.rules;

/**
 * Unable to copy a party id from one message structure to another
 * 
 *
 */
public class CopyMessagePartyIdException extends CollaborationWithErrorCodeException {

	/**
	 * Every constructor takes the error code first and passes all arguments unchanged to
	 * CollaborationWithErrorCodeException.
	 */
	public CopyMessagePartyIdException(String errorCode) {
		super(errorCode);
	}

	public CopyMessagePartyIdException(String errorCode, String message) {
		super(errorCode, message);
	}

	public CopyMessagePartyIdException(String errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public CopyMessagePartyIdException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

}
