/*
 * Builds an AS1 message from received content, then resolves the message's receiver and sender
 * parties from its To and From headers and the exchange point it was consumed through. Each party
 * step either stores a party id on the Message or rejects the Message with an event type and error
 * text and returns; neither step throws. The receiver is the consuming exchange point's owning
 * party. The sender is found either through AS1 partner configuration or through email user
 * accounts, chosen by the exchange point's sender authentication type. MDNs are labelled AS1 1.0
 * and addressed from the receipt request and the original To header.
 */
package com.elronor.businessprotocols.ediint.as1;

import com.elronor.businessprotocols.ediint.EdiintProtocolReceiver;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.email.EmailSenderAuthType;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.as1.AS1Message;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Restores an AS1 message protected with S/MIME security.
 * 
 * This class leverages the {@link AS1Message} class to <code>unpack</code> a
 * retrieved message to retrieve data contained within it.
 * 
 */
public class AS1ProtocolReceiver extends EdiintProtocolReceiver
{

    @Override
    protected EdiintMessage beginUnpackage(Message receivedMessage, InputStream contentSource)
        throws SmimeMessageException
    {
        // The new message only gets the received message's metadata and the content stream here;
        // header reads on it later (getTo, getFrom) can throw SmimeMessageGeneralException.
        AS1Message as1Message = new AS1Message();
        as1Message.setMetadataEventContent(receivedMessage);
        as1Message.setMessageSource(contentSource);
        return as1Message;
    }

    @Override
    protected boolean shouldIgnoreMessage(Message receivedMessage, EdiintMessage ediintMessage)
    {
        // AS1 messages are never ignored
        return false;
    }

    @Override
    protected void setReceiverPartyId(Message receivedMessage, EdiintMessage ediintMessage)
    {
        String toAddress = null;
        // A header read failure rejects with the event type and content carried by the exception,
        // and no receiver id is set.
        try
        {
            toAddress = ediintMessage.getTo();
        }
        catch (SmimeMessageGeneralException e)
        {
            receivedMessage.reject(e.getEventType(), e.getExtendedEventContent());
            return;
        }

        // Blank covers null, empty and whitespace-only text, so a To of "  " is rejected as a
        // missing required header.
        if (StringUtils.isBlank(toAddress))
        {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound,
                new ExtendedEventContent("Error", "'To' header missing."));
            return;
        }

        // The receiver comes from the consuming exchange point, not from a lookup of the To
        // address; the address only appears in the error texts.
        ExchangePoint cep = receivedMessage.getConsumptionExchangePoint();
        // find receiver
        if (cep == null)
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
                "Unknown receiver: " + toAddress));
            return;
        }

        Party receiver = cep.getOwningParty();
        // Owning the exchange point is not enough: a party that is neither local nor sponsored is
        // rejected as an unknown receiver.
        if (receiver == null || (!receiver.isLocal() && !receiver.isSponsored()))
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
                "Party is not local or sponsored: " + toAddress));
            return;
        }

        receivedMessage.setReceiverPartyId(receiver.getId());
    }

    /**
     * The consuming exchange point's sender authentication setting decides how the From address
     * maps to a party. Exchange points that are neither POP nor SMTP server fall back to
     * PartnerAddress. A missing exchange point rejects the sender as unknown.
     */
    @Override
    protected void setSenderPartyId(Message receivedMessage, EdiintMessage ediintMessage)
    {
        String fromAddress;
        try
        {
            // As in setReceiverPartyId, a failed header read becomes a rejection with the
            // exception's own event type and content.
            fromAddress = ediintMessage.getFrom();
        }
        catch (SmimeMessageGeneralException e)
        {
            receivedMessage.reject(e.getEventType(), e.getExtendedEventContent());
            return;
        }

        if (StringUtils.isBlank(fromAddress))
        {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound,
                new ExtendedEventContent("Error", "'From' header missing."));
            return;
        }

        ExchangePoint cep = receivedMessage.getConsumptionExchangePoint();
        if (cep == null)
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
                "Unknown sender: " + fromAddress));
            return;
        }

        EmailSenderAuthType authType = EmailSenderAuthType.PartnerAddress;
        if (cep instanceof PopExchangePoint)
        {
            PopExchangePoint pepExchangePoint = (PopExchangePoint) cep;
            authType = pepExchangePoint.getEmailSenderAuthType();
        }
        else if (cep instanceof SmtpServerExchangePoint)
        {
            SmtpServerExchangePoint ssepExchangePoint = (SmtpServerExchangePoint) cep;
            authType = ssepExchangePoint.getEmailSenderAuthType();
        }

        // Any value other than PartnerAddress takes the account lookup, including values that
        // neither email exchange point type returns today.
        if (authType == EmailSenderAuthType.PartnerAddress)
        {
            this.setSenderPartyIdFromPartner(receivedMessage, fromAddress, cep);
        }
        else
        {
            this.setSenderPartyIdFromAccounts(receivedMessage, fromAddress, cep);
        }
    }

    /**
     * Looks up the party owning an email user at this exchange point with the given From address,
     * through the named query. On success the From address is also stored as custom data
     * "FromAddress", which the partner path does not store.
     */
    private void setSenderPartyIdFromAccounts(Message receivedMessage, String fromAddress,
        ExchangePoint consumerEP)
    {
        PartyId party = EmailUserManager.getUserPartyOwner(consumerEP, fromAddress,
            "EdiintUser.UserFindUserByExchangePointId");
        if (party != null)
        {
            receivedMessage.setSenderPartyId(party);
            receivedMessage.setCustomData("FromAddress", fromAddress);
        }
        else
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
                "Unknown sender: " + fromAddress));
        }
    }

    /**
     * Matches the From address against AS1 configurations for the exchange point's owning party.
     * The sender id is the party that owns the matched protocol, so From "a@x" resolves to
     * whichever partner's AS1 entry carries that address.
     */
    private void setSenderPartyIdFromPartner(Message receivedMessage, String fromAddress,
        ExchangePoint consumerEP)
    {
        // Get the AS1 protocol from which we match the sender
        AS1 senderProtocol = AS1.getInstance(fromAddress, consumerEP.getOwningParty());
        if (senderProtocol == null)
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
                "Unknown sender: " + fromAddress));
            return;
        }

        receivedMessage.setSenderPartyId((senderProtocol.getOwningParty()).getId());
    }

    @Override
    protected String getMdnBusinessProtocolType(EdiintReceiptRequest receiptRequest)
    {
        // MDNs sent for AS1 messages are always AS1, whatever the receipt request holds.
        return "AS1";
    }

    @Override
    protected String getMdnBusinessProtocolVersion(EdiintReceiptRequest receiptRequest)
    {
        // Paired with the type above: AS1 MDNs are version 1.0.
        return "1.0";
    }

    @Override
    protected String getMessagingProtocolType()
    {
        return "AS1";
    }

    @Override
    protected String getMessagingProtocolVersion()
    {
        return "1.0";
    }

    @Override
    protected String getMdnTo(Message receivedMessage, EdiintMessage ediintMessage)
    {
        // The MDN goes to the Disposition-Notification-To address of the request; the receipt
        // request must be non-null here, since it is dereferenced without a check.
        return ediintMessage.getEdiintReceiptRequest().getDispositionNotificationTo();
    }

    @Override
    protected String getMdnFrom(Message receivedMessage, EdiintMessage ediintMessage)
    {
        // The MDN is sent from the address the original was sent to; here a header read failure
        // yields null instead of a rejection.
        try
        {
            return ediintMessage.getTo();
        }
        catch (SmimeMessageGeneralException e)
        {
            return null;
        }
    }
}
