/*
 * An SMTP reply error that cannot be recovered, with isFatal returning true; SmtpClientImpl
 * catches it to fall back from EHLO to HELO, or to send QUIT.
 */
package com.elronor.tradingengine.transport.email.smtp;

public class SmtpFatalReplyException extends SmtpReplyException {

    public SmtpFatalReplyException() {
    }

    public SmtpFatalReplyException(String s) {
        super(s);
    }

    public SmtpFatalReplyException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SmtpFatalReplyException(Throwable throwable) {
        super(throwable);
    }

    public boolean isFatal() {
        return true;
    }

}
