package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;

/**
 * An exception indicating that a message failed due to some signature validartion error.
 * 
 * 
 */
public class SmimeMessageSignatureVerificationException extends SmimeMessageException {

    /**
     * @param message exception message.
     */
    public SmimeMessageSignatureVerificationException(String message) {
        super(message);
    }
    /**
     * @param message exception message.
     * @param cause exception cause.
     */
    public SmimeMessageSignatureVerificationException(String message,
                                                      Throwable cause) {
        super(message, cause);
    }

	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDispositionDescription()
	 */
	public String getDispositionDescription() {
		// Fixed lowercase token. Unlike the certificate exceptions, it is not shared with any
		// other class in this package.
		return "integrity-check-failed";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDescription()
	 */
	public String getDescription() {
		// CRLF breaks the header from the cause chain's messages and also ends the text. It is
		// never null, so extended event content is always built.
		return "The receiving system was unable to verify the message signature:\r\n" + ExceptionUtil.getRecursiveMessage(this) + "\r\n";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getEventType()
	 */
	public EventType getEventType() {
		return EventType.Messaging_Message_InvalidSignature_InvalidHash;
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#accept(com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor)
	 */
	public void accept(SmimeMessageExceptionVisitor visitor) {
		// The visitor method name says Validation although this class says Verification. Renaming
		// either side breaks the pairing.
		visitor.visitSignatureValidationException(this);
	}
}
