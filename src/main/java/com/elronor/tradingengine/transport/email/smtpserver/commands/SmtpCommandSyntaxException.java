package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * The <code>SmtpCommandSyntaxException</code> is throw anytime
 * an error occurs with an SMTP command.
 *
 */

public class SmtpCommandSyntaxException extends TransportServerException
{
    /**
     * SmtpCommandSyntaxException constructor comment.
     */
    public SmtpCommandSyntaxException() {
        super();
    }

    /**
     * SmtpCommandSyntaxException constructor comment.
     */
    public SmtpCommandSyntaxException(String message) {
        super(message);
    }

    /**
     * SmtpCommandSyntaxException constructor comment.
     */
    public SmtpCommandSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * SmtpCommandSyntaxException constructor comment.
     */
    public SmtpCommandSyntaxException(Throwable cause)
    {
        super(cause);
    }
}
