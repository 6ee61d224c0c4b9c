package com.elronor.tradingengine.transport.email.smtpserver.commands;

/**
 * The <code>UnsupportedSmtpCommandException</code> is
 * thrown anytime an unsupported SMTP command is encountered.
 *
 */

public class UnsupportedSmtpCommandException
    extends Exception
{
    /**
     * UnsupportedSmtpCommandException constructor comment.
     */
    public UnsupportedSmtpCommandException() {
        super();
    }

    /**
     * UnsupportedSmtpCommandException constructor comment.
     */
    public UnsupportedSmtpCommandException(String message) {
        super(message);
    }

    /**
     * UnsupportedSmtpCommandException constructor comment.
     */
    public UnsupportedSmtpCommandException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * UnsupportedSmtpCommandException constructor comment.
     */
    public UnsupportedSmtpCommandException(Throwable cause)
    {
        super(cause);
    }
}
