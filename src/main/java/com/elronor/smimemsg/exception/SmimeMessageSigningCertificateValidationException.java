package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;

/**
 * An exception indicating that a message failed due to some invalid signing certificate error.
 * 
 * 
 */
public class SmimeMessageSigningCertificateValidationException extends SmimeMessageException {


    /**
     * @param message exception message.
     */
    public SmimeMessageSigningCertificateValidationException(String message) {
        super(message);
    }
    /**
     * @param message exception message.
     * @param cause exception cause.
     */
    public SmimeMessageSigningCertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDispositionDescription()
	 */
	public String getDispositionDescription() {
		// The two other certificate validation exceptions return the same token. Only the event
		// type, description and visitor method tell them apart.
		return "authentication-failed";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDescription()
	 */
	public String getDescription() {
		// CRLF splits the header over two lines and ends the text after the cause chain's
		// messages. It is never null, so extended event content is always built.
		return "The sending system was unable to authenticate the sender\r\nof the signed message:\r\n" + ExceptionUtil.getRecursiveMessage(this) + "\r\n";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getEventType()
	 */
	public EventType getEventType() {
		return EventType.Messaging_Message_InvalidCertificate_InvalidSigningCertificate;
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#accept(com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor)
	 */
	public void accept(SmimeMessageExceptionVisitor visitor) {
		// Must call the visitor method for this exact class, or visitors handle it as another
		// failure type.
		visitor.visitSigningCertificateValidationException(this);
	}

}
