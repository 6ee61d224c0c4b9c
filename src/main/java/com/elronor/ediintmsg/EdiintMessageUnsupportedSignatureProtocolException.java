/*
 * Describes the failure recorded when the Disposition-Notification-Options protocol is anything
 * other than pkcs7-signature, compared case-insensitively. The unpackager saves it and still goes
 * on to parse the MIC algorithm, so one request can carry both this exception and the MIC
 * exception.
 */
package com.elronor.ediintmsg;

import com.elronor.events2.event.EventType;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor;
import com.elronor.util.ExceptionUtil;

/**
  * Thrown when the signature protocol is not supported.
*/
public class EdiintMessageUnsupportedSignatureProtocolException
    extends SmimeMessageException {

/**
* Constructor that sets exception message
*
* @param  message  The message of the exception
*/
public EdiintMessageUnsupportedSignatureProtocolException(String message) {
    super(message);
} // end of EdiintMessageUnsupportedSignatureProtocolException(message)

public EdiintMessageUnsupportedSignatureProtocolException(String message,
                                                          Throwable cause) {
    super(message, cause);
} // end of EdiintMessageUnsupportedSignatureProtocolException(message, cause)

public String getDispositionModifier() {
    return ("failure");
}

public String getDispositionType() {
    return ("failed");
}

public String getDescription() {
    return (new StringBuilder()
            .append("The receiving system failed to build a receipt ")
            .append("as requested\r\n")
            .append("because the requested signature protocol is ")
            .append("not supported:\r\n")
            .append(ExceptionUtil.getRecursiveMessage(this))
            .append("\r\n")
            .append("The supported signature protocol is ")
            .append("pkcs7-signature")
            .append(".\r\n")
            .toString());
}

/**
 * Reported as an unsupported format, which pairs with the UnsupportedFormat event type below
 * rather than with a protocol-specific text.
 */
public String getDispositionDescription() {
    return ("unsupported format");
}

public EventType getEventType() {
    return (EventType.Messaging_Message_InvalidResponseRequest_UnsupportedFormat);
}

/**
 * Double dispatch: the visitor must implement EdiintMessageExceptionVisitor, since the cast throws
 * ClassCastException for a plain S/MIME visitor.
 */
public void accept(SmimeMessageExceptionVisitor visitor) {
    ((EdiintMessageExceptionVisitor)visitor).visitUnsupportedSignatureProtocolException(this);
}
}
