package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;

/**
 * An exception indicating that a message failed due to some decompression error.
 * 
 * 
 */
public class SmimeMessageDecompressionException extends SmimeMessageException {

    /**
     * @param message exception message.
     */
    public SmimeMessageDecompressionException(String message) {
        super(message);
    }
    
    /**
     * @param message exception message.
     * @param cause exception cause.
     */
    public SmimeMessageDecompressionException(String message, Throwable cause) {
        super(message, cause);
    }
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDispositionDescription()
	 */
	public String getDispositionDescription() {
		// Fixed lowercase token. It is the only part of the disposition that differs by subclass,
		// because the modifier and type come from the base class.
		return "decompression-failed";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getDescription()
	 */
	public String getDescription() {
		// CRLF breaks the header from the cause chain's messages and also ends the text. It is
		// never null, so the base class always builds extended event content.
		return "The receiving system was unable to decompress the message:\r\n" + ExceptionUtil.getRecursiveMessage(this) + "\r\n";
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#getEventType()
	 */
	public EventType getEventType() {
		return EventType.Messaging_Message_DecompressionFailure;
	}
	/**
	 * @see com.elronor.smimemsg.exception.SmimeMessageException#accept(com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor)
	 */
	public void accept(SmimeMessageExceptionVisitor visitor) {
		// Must call the visitor method for this exact class, or visitors handle it as another
		// failure type.
		visitor.visitDecompressionException(this);
	}
}
