/*
 * Protocol handler exception for signing certificate problems; every constructor only passes its
 * arguments to ProtocolHandlerException.
 */
package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

public class SignatureCertificateException extends ProtocolHandlerException
{
    public SignatureCertificateException()
    {
        super();
    }

    public SignatureCertificateException(String message)
    {
        super(message);
    }

    public SignatureCertificateException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    public SignatureCertificateException(Throwable rootCause)
    {
        super(rootCause);
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.ProtocolHandlerException#getEventType()
     */
    public EventType getEventType()
    {
        // Callers that use getEventType, such as ProtocolReceiverState, reject the message with
        // this invalid-signing-certificate event.
        return EventType.Messaging_Message_InvalidCertificate_InvalidSigningCertificate;
    }
}
