package com.elronor.webservices.protocols.ebxml;

import javax.xml.soap.SOAPException;

/**
 * An <code>InconsistentEbxmlMessageException</code> is thrown when an
 * Ebxml message or response is in conflict with another message.
 */
public class InconsistentEbxmlMessageException extends SOAPException {

    /**
     * This subclasses SOAPException, so it is checked and code catching SOAPException also
     * receives it.
     */
    public InconsistentEbxmlMessageException() {
    }

    public InconsistentEbxmlMessageException(String s) {
        super(s);
    }

    public InconsistentEbxmlMessageException(Throwable ex) {
        super(ex);
    }

    public InconsistentEbxmlMessageException(String s, Throwable ex) {
        super(s, ex);
    }
}
