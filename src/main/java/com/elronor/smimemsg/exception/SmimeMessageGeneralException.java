package com.elronor.smimemsg.exception;

import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;

/**
 * Exception that applies to any error not covered in other exceptions.
 * 
 * 
 */
public class SmimeMessageGeneralException extends SmimeMessageException {

    /**
     * Creates an exception without a detail message.
     */
    public SmimeMessageGeneralException() {
        // With neither message nor cause, the description has only the fixed header. The appended
        // part comes from whatever the recursive message of this exception gives.
        super();
    }

    /**
     * @param message exception message.
     */
    public SmimeMessageGeneralException(String message) {
        super(message);
    }

	/**
	 * @param message
	 * @param cause
	 */
	public SmimeMessageGeneralException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public SmimeMessageGeneralException(Throwable cause) {
		super(cause);
	}

    /**
     * @see com.elronor.smimemsg.exception.SmimeMessageException#getDispositionDescription()
     */
    public String getDispositionDescription() {
        // Same token and event type as the security exception. Only the description text and the
        // visitor method tell the two apart.
        return "unexpected-processing-error";
    }

    /**
     * @see com.elronor.smimemsg.exception.SmimeMessageException#getDescription()
     */
    public String getDescription() {
        // Two header lines joined by CRLF, then the cause chain's messages and a closing CRLF. It
        // is never null, so extended event content is always built.
        return "The system was unable to process the message\r\n" +
               "due to some unexpected error:\r\n" + 
               ExceptionUtil.getRecursiveMessage(this) + "\r\n";
    }

    /**
     * @see com.elronor.smimemsg.exception.SmimeMessageException#getEventType()
     */
    public EventType getEventType() {
        return EventType.Messaging_Message_UnexpectedProcessingError;
    }

    /**
     * @see com.elronor.smimemsg.exception.SmimeMessageException#accept(com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor)
     */
    public void accept(SmimeMessageExceptionVisitor visitor) {
        // Must call the visitor method for this exact class, or visitors handle it as another
        // failure type.
        visitor.visitGeneralException(this);
    }
}
