/*
 * Signals a malformed or invalid SMTP reply, thrown while parsing codes and replies, and serves as
 * the parent of SmtpFatalReplyException.
 */
package com.elronor.tradingengine.transport.email.smtp;

import com.elronor.tradingengine.transport.ResponseException;

public class SmtpReplyException extends ResponseException {

    public SmtpReplyException() {
    }

    public SmtpReplyException(String s) {
        super(s);
    }

    public SmtpReplyException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SmtpReplyException(Throwable throwable) {
        super(throwable);
    }

}
