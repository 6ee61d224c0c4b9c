/*
 * Reports a failure inside SmtpClientFactory, either while loading the client class named by the
 * system property or while building a client through reflection.
 */
package com.elronor.tradingengine.transport.email.smtp;

import com.elronor.tradingengine.transport.TransportServerException;

public class SmtpClientFactoryException extends TransportServerException {

    public SmtpClientFactoryException() {
    }

    public SmtpClientFactoryException(String s) {
        super(s);
    }

    public SmtpClientFactoryException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SmtpClientFactoryException(Throwable throwable) {
        super(throwable);
    }
}
