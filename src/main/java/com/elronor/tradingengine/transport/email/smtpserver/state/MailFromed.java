package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.tradingengine.transport.email.smtpserver.commands.MailFrom;
import com.elronor.tradingengine.transport.email.smtpserver.commands.RecipientTo;

import java.io.IOException;

/**
 * The <code>MailFromed</code> class represents the MailFromed state
 * of the SMTP server.
 *
 */
public class MailFromed
    extends ServerState
{
	/**
	 * MailFromed constructor comment.
	 */
	public MailFromed(SmtpServerCommandProcessor owner)
	{
		super(owner);
	}

    /**
     * Handles the MAIL command.
     *
     * @param command a MailFrom object
     * @exception IOException
     */
    public void mailFrom(MailFrom command)
        throws IOException, SmtpServerStateException
    {
        reset();
        getOwner().setMailFrom(command.getEmailAddress());
        sendReply(SmtpReply.COMMAND_COMPLETED);
        setNextServerState(this);
    }

	/**
	 * Handles the RCPT TO command.
     *
	 * @param command a RecipientTo object
	 * @exception IOException
	 */
	public void recipientTo(RecipientTo command)
        throws IOException, SmtpServerStateException
    {
        String recipient = command.getEmailAddress();

        if (getOwner().isValidRecipient(recipient))
        {
            getOwner().setRecipientTo(command.getEmailAddress());
            sendReply(SmtpReply.COMMAND_COMPLETED);
            // Change state
            setNextServerState(new RecipientToed(getOwner()));
        }
        else
        {
            sendReply(SmtpReply.MAILBOX_UNAVAILABLE);
            setNextServerState(this);
        }
    }
}
