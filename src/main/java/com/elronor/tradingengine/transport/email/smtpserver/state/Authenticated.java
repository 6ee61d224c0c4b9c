package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.tradingengine.transport.email.smtpserver.commands.MailFrom;

import java.io.IOException;

/**
 * The <code>Authenticated</code> class represents the authenticated
 * state of the SMTP server.
 *
 */
public class Authenticated
    extends ServerState
{
        /**
        * Authenticated constructor comment.
        */
        public Authenticated(SmtpServerCommandProcessor owner)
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
                setNextServerState(new MailFromed(getOwner()));
        }
}
