package com.elronor.businessprotocols.ediint.as2;

import com.elronor.businessprotocols.ediint.EdiintProtocolReceiver;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.as2.AS2Message;
import com.elronor.ediintmsg.as2.AS2ReceiptRequest;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Restores an AS2 message protected with S/MIME security.
 * 
 * This class leverages the {@link AS2Message} class to <code>unpack</code> a
 * retrieved message to retrieve data contained within it.
 * 
 */
public class AS2ProtocolReceiver extends EdiintProtocolReceiver
{

    @Override
    protected EdiintMessage beginUnpackage(Message receivedMessage, InputStream contentSource)
        throws SmimeMessageException
    {
        AS2Message as2Message = new AS2Message();
        as2Message.setMetadataEventContent(receivedMessage);
        as2Message.setMessageSource(contentSource);
        return as2Message;
    }

    /**
     * When getInstance finds no synchronous response, the message is processed normally. Otherwise
     * it is ignored once validation leaves the received message in a final state.
     */
    @Override
    protected boolean shouldIgnoreMessage(Message receivedMessage, EdiintMessage ediintMessage)
        throws SynchronousResponseException
    {
        SynchronousResponse response = SynchronousResponse.getInstance(receivedMessage,
            (AS2Message) ediintMessage);

        try
        {
            if (response == null)
            {
                return false;
            }
            // The catch is only reached after the null check, so response is non-null there. The
            // exception is rethrown after the original message is rejected.
            response.validate();
            return receivedMessage.getCurrentState().isFinal();
        }
        catch (SynchronousResponseException e)
        {
            // Also reject the original message the response belongs to
            if (response.getOriginalMessage() != null)
            {
                response.getOriginalMessage().reject(e.getEventType(), e.getExtendedEventContent());
            }
            throw e;
        }
    }

    /**
     * Resolves the receiver by its AS2-To routing id. A PartyManagerException counts as no party
     * found, so lookup errors are reported as an unknown receiver. The party must be local or
     * sponsored.
     */
    @Override
    protected void setReceiverPartyId(Message receivedMessage, EdiintMessage ediintMessage)
    {
        String toId = ((AS2Message) ediintMessage).getAS2To();

        if (StringUtils.isBlank(toId))
        {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound,
                new ExtendedEventContent("Error", "'AS2-To' header missing."));
            return;
        }

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = null;
        try
        {
            party = partyManager.getPartyByRoutingId(toId);
        }
        catch (PartyManagerException e)
        {
            // Party is null so handle error
        }

        // find receiver
        if (party == null)
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
                "Unknown receiver: " + toId));
            return;
        }
        else if (!party.isLocal() && !party.isSponsored())
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
                "Party is not local: " + toId));
            return;
        }

        receivedMessage.setReceiverPartyId(party.getId());
    }

    /**
     * The sender is looked up by its AS2-From routing id. Unlike the receiver, it need not be
     * local or sponsored. Lookup errors are reported as an unknown sender.
     */
    @Override
    protected void setSenderPartyId(Message receivedMessage, EdiintMessage ediintMessage)
    {
        String fromId = ((AS2Message) ediintMessage).getAS2From();

        if (StringUtils.isBlank(fromId))
        {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound,
                new ExtendedEventContent("Error", "'AS2-From' header missing."));
            return;
        }

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = null;
        try
        {
            party = partyManager.getPartyByRoutingId(fromId);
        }
        catch (PartyManagerException e)
        {
            // Party is null so handle error
        }

        if (party == null)
        {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
                "Unknown sender: " + fromId));
            return;
        }
        receivedMessage.setSenderPartyId(party.getId());
    }

    /**
     * True only for a non-receipt message whose receipt request is not asynchronous. A message
     * without a receipt request expects no MDN.
     */
    @Override
    protected boolean isSynchronousMdnExpected(EdiintMessage ediintMessage)
    {
        return !ediintMessage.isReceipt()
            && ((AS2Message) ediintMessage).getReceiptRequest() != null
            && !((AS2Message) ediintMessage).getReceiptRequest().isAsynchronous();
    }

    @Override
    protected Message createMdn(Message receivedMessage, EdiintMessage ediintMessage)
        throws SmimeMessageGeneralException
    {
        // The receipt request is cast to AS2ReceiptRequest and read below, so it must be present
        // when an MDN is created.
        Message mdnMessage = super.createMdn(receivedMessage, ediintMessage);

        // We need later to know the asynch URL.
        mdnMessage.setMetadata("ediint.mdn.AsynchronousUrl",
            ((AS2ReceiptRequest) ediintMessage.getEdiintReceiptRequest()).getAsynchronousUrl());
        // An AS1 MDN is mailed to the mailto: address asked for, from the local party's mailbox,
        // which AS1Builder fills in when ediint.mdn.From is blank.
        if (isAs1MdnRequested((AS2ReceiptRequest) ediintMessage.getEdiintReceiptRequest()))
        {
            mdnMessage.setMetadata("ediint.mdn.To", mdnMessage.getMetadata("ediint.mdn.AsynchronousUrl"));
            mdnMessage.setMetadata("ediint.mdn.From", null);
        }
        // Copy the ConnectionId of the incoming message to the outgoing message,
        // so the mdn can go back over the same connection.
        //
        mdnMessage.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));

        // The transport response for the mdn is OK.
        //
        mdnMessage.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());
        
        // Propagate the staged HTTP servlet id of the received message.
        if (!StringUtils.isBlank(getStagedHttpServletId(receivedMessage)))
        {
            // Staged ids are copied only when non-blank, so the MDN never gets an empty
            // StagedHttpServletId or StagedHttpClientId entry.
            mdnMessage.setMetadata("StagedHttpServletId",
                getStagedHttpServletId(receivedMessage));
        }
        
        // Propagate the staged HTTP client id of the received message.
        if (!StringUtils.isBlank(getStagedHttpClientId(receivedMessage)))
        {
            mdnMessage.setMetadata("StagedHttpClientId",
                getStagedHttpClientId(receivedMessage));
        }
        return mdnMessage;
    }

    @Override
    protected String getMdnBusinessProtocolType(EdiintReceiptRequest receiptRequest)
    {
        // An asynchronous request whose URL starts with mailto:, in any letter case (for example
        // "MailTo:"), gets an AS1 MDN. Everything else gets AS2, including a missing request.
        return isAs1MdnRequested((AS2ReceiptRequest) receiptRequest) ? "AS1" : "AS2";
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DB_DUPLICATE_BRANCHES", justification = "protocol versions are both the same")
    protected String getMdnBusinessProtocolVersion(EdiintReceiptRequest receiptRequest)
    {
        return isAs1MdnRequested((AS2ReceiptRequest) receiptRequest) ? "1.0" : "1.0";
    }

    private boolean isAs1MdnRequested(AS2ReceiptRequest receiptRequest)
    {
        if (receiptRequest == null)
        {
            return false;
        }

        // The URL is read only when isAsynchronous() is true. It must be non-null then, because
        // toLowerCase is called on it.
        return receiptRequest.isAsynchronous()
            && receiptRequest.getAsynchronousUrl().toLowerCase().startsWith("mailto:");
    }

    @Override
    protected String getMdnTo(Message receivedMessage, EdiintMessage ediintMessage)
    {
        // The MDN swaps the original headers: it goes to the original AS2-From and comes from the
        // original AS2-To.
        return ((AS2Message) ediintMessage).getAS2From();
    }

    @Override
    protected String getMdnFrom(Message receivedMessage, EdiintMessage ediintMessage)
    {
        return ((AS2Message) ediintMessage).getAS2To();
    }

    @Override
    protected String getMessagingProtocolType()
    {
        return "AS2";
    }

    @Override
    protected String getMessagingProtocolVersion()
    {
        return "1.0";
    }

    /**
     * Gets the staged http servlet id.
     * 
     * @param receivedMessage the <code>Message</code> containing the staged id
     * @return The id to the HTTP servlet
     */
    protected String getStagedHttpServletId(Message receivedMessage)
    {
        return receivedMessage.getMetadata("StagedHttpServletId");
    }
    
    /**
     * Gets the staged http client id.
     * 
     * @param receivedMessage the <code>Message</code> containing the staged id
     * @return The id to the HTTP client
     */
    protected String getStagedHttpClientId(Message receivedMessage)
    {
        return receivedMessage.getMetadata("StagedHttpClientId");
    }
}
