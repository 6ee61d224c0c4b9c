/*
 * Describes the failure recorded when the Disposition-Notification-Options header names a digest
 * that the packager utility cannot map to an algorithm identifier. The unpackager saves it rather
 * than throwing it, and its getters supply the disposition type, modifier, description text and
 * event type for the failed receipt.
 */
package com.elronor.ediintmsg;

import com.elronor.events2.event.EventType;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor;
import com.elronor.util.ExceptionUtil;

/**
  * Thrown when the requested mic algorithm is not supported.
*/
public class EdiintMessageUnsupportedMicAlgorithmException
    extends SmimeMessageException {

/**
* Constructor that sets exception message
* @param  message  The message of the exception
*/
public EdiintMessageUnsupportedMicAlgorithmException(String message) {
    super(message);
} // end of EdiintMessageUnsupportedMicAlgorithmException(message)

public EdiintMessageUnsupportedMicAlgorithmException(String message,
                                                     Throwable cause) {
    super(message, cause);
} // end of EdiintMessageUnsupportedMicAlgorithmException(message, cause)

public String getDispositionModifier() {
    return ("failure");
}

public String getDispositionType() {
    return ("failed");
}

/**
 * Wraps the recursive message of this exception in fixed CRLF-terminated lines, so the unmapped
 * digest name from the unpackager's message appears in the body.
 */
public String getDescription() {
    return (new StringBuilder()
                .append("The receiving system failed to build a receipt ")
                .append("as requested\r\n")
                .append("because the requested MIC algorithm(s) is(are) ")
                .append("not supported:\r\n")
                .append(ExceptionUtil.getRecursiveMessage(this))
                .append("\r\n")
                .append("The supported MIC algorithms are md5 and sha1.\r\n")
                .toString());
}

public String getDispositionDescription() {
    return ("unsupported MIC-algorithms");
}

public EventType getEventType() {
    return (EventType.Messaging_Message_InvalidResponseRequest_UnsupportedMicAlgorithms);
}

/**
 * The visitor passed in must implement EdiintMessageExceptionVisitor, because the cast here fails
 * otherwise.
 */
public void accept(SmimeMessageExceptionVisitor visitor) {
    ((EdiintMessageExceptionVisitor)visitor).visitUnsupportedMicAlgorithmException(this);
}
}
