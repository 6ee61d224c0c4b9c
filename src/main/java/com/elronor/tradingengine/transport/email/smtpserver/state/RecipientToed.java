/*
 * Handles a mail transaction once MailFromed has accepted a recipient and moved here. MAIL starts
 * over with a new sender, and further RCPT commands keep this state. DATA turns the transaction
 * into an EmailMessage: it creates a collaboration message, sequences it if the recipient's
 * exchange point asks for it, reads the body, and dispatches it through the owner. After a
 * successful dispatch the session returns to Authenticated for the next transaction. If reading or
 * dispatching fails, the message is rejected and an IOException is thrown.
 */
package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.tradingengine.transport.email.smtpserver.commands.Data;
import com.elronor.tradingengine.transport.email.smtpserver.commands.MailFrom;
import com.elronor.tradingengine.transport.email.smtpserver.commands.RecipientTo;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.VirtualData;

import java.io.IOException;

/**
 * The <code>RecipientToed</code> class represents the RecipientToed state
 * of the SMTP server.
 *
 */
public class RecipientToed
    extends ServerState
{
    /**
     * RecipientToed constructor comment.
     */
    public RecipientToed(SmtpServerCommandProcessor owner)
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
        // The reset must come first, or it would clear the sender that is stored on the next line.
        reset();
        getOwner().setMailFrom(command.getEmailAddress());
        sendReply(SmtpReply.COMMAND_COMPLETED);
        // The next state is Authenticated, not MailFromed as in MailFromed.mailFrom.
        setNextServerState(new Authenticated(getOwner()));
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
        }
        else
        {
            sendReply(SmtpReply.MAILBOX_UNAVAILABLE);
        }
        // The state stays the same whether or not the address was accepted, so a rejected
        // recipient does not undo one accepted earlier.
        setNextServerState(this);
    }

    /**
     * Handles the DATA command. DATA command is used to write the
     * mail message.
     *
     * @exception IOException
     */
    public void data()
        throws IOException
    {
        // The start-of-message reply goes out before the message is prepared, so the client may
        // already be sending the body while the sequencing below runs.
        sendReply(SmtpReply.START_MAIL_MESSAGE);

        SmtpServerCommandProcessor owner = getOwner();
        SmtpServerExchangePoint exchangePoint =
            owner.getExchangePoint(owner.getRecipientTo());
        // Integration exchange points create "Outbound" messages, and all others create "Inbound"
        // ones.
        String type = exchangePoint.isIntegration() ?
            "Outbound" :
            "Inbound";

        EmailMessage emailMessage = new EmailMessage();

        try
        {
            TransportMessageManager.createCollaborationMessage(
                emailMessage, type);

            // fetch the message for sequencing...
            if (exchangePoint.isSequenced())
            {
                // The persisted message is loaded so that its sequence metadata can be checked and
                // written.
                Message collaborationMessage = 
                    emailMessage.getMessageRef().find(PersistenceUtil.currentEntityManager());
                // sequence the message if it's not already set
                if (!MessageHelper.hasMessageSequenceNumber(collaborationMessage))
                {
                    // For example, a URL "A" and an object id "7" give the sequence id "A-7".
                    String sequenceId = exchangePoint.getUrl() + "-"
                        + exchangePoint.getObjectId();

                    long sequenceNumber =
                            SequenceCoordinator.getInstance().getNextSequenceNumber(
                                    sequenceId, collaborationMessage.getIdentity().getObjectId());

                    // The three metadata writes are grouped in one transaction that is begun and
                    // committed here.
                    PersistenceUtil.currentEntityManager().getTransaction().begin();
                    collaborationMessage.setMetadata(
                        "SequenceId", sequenceId);
                    collaborationMessage.setMetadata(
                        "SequenceNumber", Long.toString(sequenceNumber));
                    // The timeout is stored as whole seconds, cast to int.
                    collaborationMessage.setMetadata(
                        "SequenceTimeout",
                        Integer.toString((int) exchangePoint.getSequenceTimeout()
                            .toSeconds()));
                    PersistenceUtil.currentEntityManager().getTransaction().commit();
                }
            }

            // The body is read only after sequencing, straight from the owner's input stream.
            VirtualData mailData = new Data().getMailData(getOwner().getInputStream());
            owner.setMailData(mailData);

            TransportMessageManager.setCollaborationMessageData(emailMessage,
                mailData);

            owner.dispatchMessage(exchangePoint, emailMessage);

        }
        catch (MessageDispatchException e)
        {
            // A dispatch failure rejects the message with its reason and is wrapped as an
            // IOException, because data declares only IOException.
            TransportMessageManager.rejectCollaborationMessage(emailMessage,
                e.getMessage());
            throw (IOException)
                new IOException("Unable to dispatch message").initCause(e);
        }
        catch (IOException e)
        {
            TransportMessageManager.rejectCollaborationMessage(emailMessage,
                e.getMessage());
            throw e;
        }

        // Success is reported only after dispatch returns. The reset then clears the sender, the
        // recipient and the data so the next MAIL starts clean.
        sendReply(SmtpReply.COMMAND_COMPLETED);
        reset();
        setNextServerState(new Authenticated(getOwner()));
    }
}
