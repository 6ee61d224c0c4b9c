package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * The <code>SmtpCommandException</code> is throw anytime
 * an error occurs with an SMTP command.
 *
 */
public class SmtpCommandException extends TransportServerException
{
    /**
     * SmtpCommandException constructor comment.
     */
    public SmtpCommandException() {
        super();
    }

    /**
     * SmtpCommandException constructor comment.
     */
    public SmtpCommandException(String message) {
        super(message);
    }

    /**
     * SmtpCommandException constructor comment.
     */
    public SmtpCommandException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * SmtpCommandException constructor comment.
     */
    public SmtpCommandException(Throwable cause)
    {
        super(cause);
    }
}
