/*
 * Signals a failure while sending an AS4 message, adding no state to its ebXML sender exception,
 * so handlers catching that parent type also catch it.
 */
package com.elronor.webservices.protocols.as4;

import com.elronor.webservices.protocols.ebxml.EbxmlProtocolSenderException;

public class AS4ProtocolSenderException extends EbxmlProtocolSenderException {
    public AS4ProtocolSenderException() {
        super();
    }

    public AS4ProtocolSenderException(String msg) {
        super(msg);
    }

    /**
     * Passing the cause keeps the underlying failure in the stack trace.
     */
    public AS4ProtocolSenderException(String msg, Throwable e) {
        super(msg, e);
    }

    public AS4ProtocolSenderException(Throwable e) {
        super(e);
    }
}
