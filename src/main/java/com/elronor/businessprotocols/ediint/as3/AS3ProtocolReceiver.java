/*
 * Turns an incoming AS3 transmission into an AS3Message, then resolves its parties and receipt
 * settings through hooks that override EdiintProtocolReceiver. Unpacking only wraps the raw
 * stream. The party hooks read the AS3-To and AS3-From headers and either record a party id on the
 * received message or reject it. The MDN hooks mirror those headers so the receipt is addressed
 * back to the original sender. The party hooks reject and return rather than throw, so a header or
 * lookup failure shows up in the received message's state, not as an exception.
 */
package com.elronor.businessprotocols.ediint.as3;

import com.elronor.businessprotocols.ediint.EdiintProtocolReceiver;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.as3.AS3Message;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * An AS3-specific implementation of {@link EdiintProtocolReceiver}.
 * 
 */
public class AS3ProtocolReceiver extends EdiintProtocolReceiver {

    /**
     * {@inheritDoc}
     */
    protected EdiintMessage beginUnpackage(Message receivedMessage, InputStream contentSource) throws SmimeMessageException {
        // The content stream is attached here rather than parsed, and the received message
        // supplies the metadata event content for the new AS3 message.
        AS3Message as3Message = new AS3Message();
        as3Message.setMetadataEventContent(receivedMessage);
        as3Message.setMessageSource(contentSource);
        return as3Message;
    }

    /**
     * Always false, so no AS3 message is ever routed down the ignore path.
     */
    @Override
    protected boolean shouldIgnoreMessage(Message receivedMessage, EdiintMessage ediintMessage) {
        // We don't have ignorable messages in AS3
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected void setReceiverPartyId(Message receivedMessage, EdiintMessage ediintMessage) {
        // The cast relies on the EDIINT message coming from beginUnpackage, which always builds an
        // AS3Message.
        String toId = ((AS3Message) ediintMessage).getAS3To();
        // A null, empty or whitespace-only AS3-To rejects the message with RequiredHeaderNotFound,
        // and the return keeps the lookup from running on a missing id.
        if (StringUtils.isBlank(toId)) {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound, new ExtendedEventContent("Error", "'AS3-To' header missing."));
            return;
        }

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = null;
        // A lookup exception is swallowed so that it falls into the null check below and is
        // reported the same way as a routing id with no matching party.
        try {
            party = partyManager.getPartyByRoutingId(toId);
        } catch (PartyManagerException e) {
            // rejected below
        }

        if (party == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error", "Unknown receiver: " + toId));
            return;
        }

        // A known party that is neither local nor sponsored is still rejected as an unknown
        // receiver, with text saying it is not local.
        if (!party.isLocal() && !party.isSponsored()) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error", "Party is not local: " + toId));
            return;
        }

        // Reached only when the header is present, the party exists, and it is local or sponsored.
        receivedMessage.setReceiverPartyId(party.getId());
    }

    /**
     * {@inheritDoc}
     */
    protected void setSenderPartyId(Message receivedMessage, EdiintMessage ediintMessage) {
        String fromId = ((AS3Message) ediintMessage).getAS3From();
        // Same blank-header rule as the receiver side, reported for AS3-From.
        if (StringUtils.isBlank(fromId)) {
            receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound, new ExtendedEventContent("Error", "'AS3-From' header missing."));
            return;
        }

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = null;
        try {
            party = partyManager.getPartyByRoutingId(fromId);
        } catch (PartyManagerException e) {
            // rejected below
        }

        // Unlike the receiver side, any party found here is accepted whatever its local or
        // sponsored status.
        if (party == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error", "Unknown sender: " + fromId));
            return;
        }

        /*
         * It should be acceptable to receive an AS3 message from an unsponsored party id, so we don't
         * check to see if the party is local.
         */

        receivedMessage.setSenderPartyId(party.getId());
    }

    /**
     * {@inheritDoc}
     */
    protected Message createMdn(Message receivedMessage, EdiintMessage ediintMessage) throws SmimeMessageGeneralException {
        // The parent builds the MDN message, and this override only adds the original's
        // Disposition-Notification-To under the metadata key that marks an asynchronous MDN URL.
        Message mdnMessage = super.createMdn(receivedMessage, ediintMessage);

        // Set the asynchronous MDN URL for use when the send proceeds.
        mdnMessage.setMetadata("ediint.mdn.AsynchronousUrl", ediintMessage.getEdiintReceiptRequest().getDispositionNotificationTo());

        return mdnMessage;
    }

    /**
     * {@inheritDoc}
     */
    protected String getMdnBusinessProtocolType(EdiintReceiptRequest receiptRequest) {
        // The type and version are fixed and do not depend on the receipt request passed in.
        return "AS3";
    }

    /**
     * {@inheritDoc}
     */
    protected String getMdnBusinessProtocolVersion(EdiintReceiptRequest receiptRequest) {
        return "1.0";
    }

    /**
     * {@inheritDoc}
     */
    protected String getMdnTo(Message receivedMessage, EdiintMessage ediintMessage) {
        // The headers are swapped: the MDN goes to the original's AS3-From and comes from its
        // AS3-To.
        return ((AS3Message) ediintMessage).getAS3From();
    }

    /**
     * {@inheritDoc}
     */
    protected String getMdnFrom(Message receivedMessage, EdiintMessage ediintMessage) {
        return ((AS3Message) ediintMessage).getAS3To();
    }

    /**
     * {@inheritDoc}
     */
    protected String getMessagingProtocolType() {
        return "AS3";
    }

    /**
     * {@inheritDoc}
     */
    protected String getMessagingProtocolVersion() {
        return "1.0";
    }

}
