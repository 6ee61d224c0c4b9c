package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;

/**
 * An exception indicating that a message failed due to some security error.
 * 
 * 
 */
public class SmimeMessageSecurityException extends SmimeMessageException {

    /**
     * @param message exception message.
     */
    public SmimeMessageSecurityException(String message) {
        super(message);
    }
    /**
     * @param message exception message.
     * @param cause exception cause.
     */
    public SmimeMessageSecurityException(String message, Throwable cause) {
    	super(message, cause);
    }
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDispositionDescription()
	 */
	public String getDispositionDescription() {
		// Same token as the general exception. Both classes also share the event type below.
		return "unexpected-processing-error";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDescription()
	 */
	public String getDescription() {
		// CRLF splits the header over two lines and ends the text after the cause chain's
		// messages. It is never null, so extended event content is always built.
		return "The system was unable to process the message\r\ndue to some unexpected security error:\r\n" + ExceptionUtil.getRecursiveMessage(this) + "\r\n";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getEventType()
	 */
	public EventType getEventType() {
		// Identical to the general exception's event type. Event consumers cannot tell these two
		// apart; a visitor can.
		return EventType.Messaging_Message_UnexpectedProcessingError;
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#accept(com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor)
	 */
	public void accept(SmimeMessageExceptionVisitor visitor) {
		// Must call the visitor method for this exact class, or visitors handle it as another
		// failure type.
		visitor.visitSecurityException(this);
	}
}
