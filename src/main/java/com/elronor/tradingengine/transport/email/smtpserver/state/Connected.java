package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.elronor.tradingengine.transport.email.smtp.SmtpReply;

import java.io.IOException;

/**
 * The <code>Connected</code> class represents the connected
 * state of the SMTP server.
 *
 */
public class Connected
    extends ServerState
{
        /**
        * Connected constructor comment.
        */
        public Connected(SmtpServerCommandProcessor owner)
        {
                super(owner);
        }

        /**
         * Handles the RSET command.
         *
         * @exception IOException
         */
        public void rset()
                throws IOException, SmtpServerStateException
        {
                reset();
                sendReply(SmtpReply.COMMAND_COMPLETED);
                setNextServerState(this);
        }
}
