/*
 * Reports a failure to validate the certificate that verifies a signed message, giving the
 * disposition text, a sender-facing description and event type, and routing a visitor to its
 * verification-certificate handler.
 */
package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;

/**
 * Convenience class for verification ceritifcate validation exceptions.
 * 
 * 
 */
public class SmimeMessageVerificationCertificateValidationException extends SmimeMessageException {

    /**
     * @param message exception message.
     */
    public SmimeMessageVerificationCertificateValidationException(String message) {
        super(message);
    }
    /**
     * @param message
     * @param cause
     */
    public SmimeMessageVerificationCertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }   
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDispositionDescription()
	 */
	public String getDispositionDescription() {
		// The signing and encryption certificate exceptions return the same
		// "authentication-failed" text, so callers that must tell them apart should use
		// getEventType or accept instead.
		return "authentication-failed";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDescription()
	 */
	public String getDescription() {
		// The recursive message of this exception and its causes follows the fixed header line,
		// and CRLF line endings are used throughout.
		return "The receiving system was unable to authenticate the sender of the signed message\r\n" + ExceptionUtil.getRecursiveMessage(this) + "\r\n" ;
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getEventType()
	 */
	public EventType getEventType() {
		return EventType.Messaging_Message_InvalidSignature_UntrustedCertificate;
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#accept(com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor)
	 */
	public void accept(SmimeMessageExceptionVisitor visitor) {
		// Double dispatch: the runtime type picks the visitor method, so handlers need no
		// instanceof checks.
		visitor.visitVerificationCertificateValidationException(this);
	}
}
