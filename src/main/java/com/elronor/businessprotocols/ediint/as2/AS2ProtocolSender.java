/*
 * Builds outgoing AS2 messages, both payloads and MDNs, setting the AS2-From and AS2-To ids plus
 * restart query metadata that the HTTP transport reads. MDN ids come from the "ediint.mdn.From"
 * and "ediint.mdn.To" metadata. Payload ids are either the true or the immediate sender and
 * receiver, chosen by helper flags. Payloads then get compression, a receipt request, the
 * asynchronous MDN URL metadata, security and an optional subject. The receipt request must exist
 * before the URL is read, and before that the plain From must be set, because the request uses it
 * as the reply address.
 */
package com.elronor.businessprotocols.ediint.as2;

import com.elronor.businessprotocols.ediint.EdiintProtocolSender;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.as2.AS2Message;
import com.elronor.ediintmsg.as2.AS2ReceiptRequest;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

/**
 * @see com.elronor.businessprotocols.ediint.EdiintProtocolSender
 */

public class AS2ProtocolSender extends EdiintProtocolSender
{
    @Override
    protected EdiintMessage getPackagingMessage_Mdn(Message mdnMessage)
        throws ProtocolHandlerException, PartyManagerException
    {
        // Create empty AS2 message.
        AS2Message as2Message = new AS2Message();

        // The receipt body is built from the MDN message before any headers are set.
        as2Message.setReceipt(buildEdiintReceipt(mdnMessage));

        // Mdn AS2-To is metadata created to correctly set the mdn as2To header to the as2From of
        // the original message that requested the mdn. Similar with the mdn as2From.
        //
        String as2From = mdnMessage.getMetadata("ediint.mdn.From");
        // These keys are expected to hold the original message's AS2-From and AS2-To, already
        // swapped, so they are used as given.
        String as2To = mdnMessage.getMetadata("ediint.mdn.To");

        as2Message.setAS2From(as2From);
        as2Message.setAS2To(as2To);

        // Set 'from' (not as2-from).
        as2Message.setFrom(getSenderContactEmail(mdnMessage));

        // Security comes from the collaboration's AS2 protocol, as for payload messages.
        setMessageSecurity(as2Message, (AS2) mdnMessage.getBinaryCollaboration().getBusinessProtocol());
        
        if (shouldSetSubjectHeaderFromMetadata(mdnMessage))
        {
            as2Message.setSubject(mdnMessage.getMetadata("SubjectHeader"));
        }
        
        // The restart headers repeat the MDN's own ids; for example, From "A" and To "B" give
        // "AS2-From: A" and "AS2-To: B".
        setRestartQueryHeaders(mdnMessage, as2From, as2To);

        return as2Message;
    }

    @Override
    protected EdiintMessage getPackagingMessage(Message message)
        throws ProtocolHandlerException, SmimeMessageGeneralException
    {
        AS2Message as2Message = new AS2Message();
        AS2 as2 = (AS2) message.getBinaryCollaboration().getBusinessProtocol();

        // Each side independently uses the true routing id when its helper allows it, otherwise
        // the immediate hop's id.
        String as2To = shouldUseTrueReceiverRoutingId(message) ? getTrueReceiver(message)
            : getImmediateReceiver(message);
        String as2From = shouldUseTrueSenderRoutingId(message) ? getTrueSender(message)
            : getImmediateSender(message);

        as2Message.setAS2To(as2To);
        as2Message.setAS2From(as2From);

        // Set 'from' (not as2-from).
        as2Message.setFrom(getSenderContactEmail(message));
        
        // True sender and receiver.
        setTrueSenderAndReceiver(as2Message, message);
        
        // compression
        setCompression(as2Message, as2.getCompressionType());

        // receipt request
        setReceiptRequest(as2Message, as2);

        // Metadata
        message.setMetadata("ediint.mdn.AsynchronousUrl", getAsynchronousMdnUrl(as2Message));
        
        // message security
        setMessageSecurity(as2Message, as2);
        
        if (shouldSetSubjectHeaderFromMetadata(message))
        {
            as2Message.setSubject(message.getMetadata("SubjectHeader"));
        }

        // The restart headers are built from the same ids set on the message above, so both stay
        // in step.
        setRestartQueryHeaders(message, as2From, as2To);
        
        return as2Message;
    }
    
    /**
     * Stores three numbered metadata entries, each a complete header line whose value is quoted
     * through MimeUtility; the AS2-Version value is fixed at 1.2.
     */
    private void setRestartQueryHeaders(Message message, String as2From, String as2To)
    {
    	// Headers used by the HTTP transport to query the state of a restarted transmission.
    	message.setMetadata("HttpRestartQueryHeader0", "AS2-From: " + MimeUtility.quoteHeaderValue(as2From));
    	message.setMetadata("HttpRestartQueryHeader1", "AS2-To: " + MimeUtility.quoteHeaderValue(as2To));
    	message.setMetadata("HttpRestartQueryHeader2", "AS2-Version: " + MimeUtility.quoteHeaderValue("1.2"));
    }

    
    /**
     * The reply address is the message's plain From, so setFrom has to run before this, as it does
     * in getPackagingMessage.
     */
    protected void setReceiptRequest(AS2Message as2Message, AS2 businessProtocol)
        throws SmimeMessageGeneralException
    {
        if (!businessProtocol.isAckRequested())
        {
            return;
        }

        EdiintMessageSecurity messageSecurity = (EdiintMessageSecurity) businessProtocol.getMessageSecurity();

        // A synchronous protocol passes a null URL, so no asynchronous return address is
        // requested; otherwise the disposition notification URL is passed.
        if (messageSecurity.isMdnSigned())
        {
            // Signed receipt
            as2Message.setReceiptRequest(new AS2ReceiptRequest(as2Message.getFrom(),
                messageSecurity.getMdnDigestAlgorithm(), businessProtocol.isSynchronous() ? null
                    : businessProtocol.getDispositionNotificationUrl()));
            // As with AS1, only signed requests record a MIC algorithm, taken from the digest
            // algorithm's toString.
            getPackagedState().setReceiptRequested(ReceiptType.SIGNED);
            getPackagedState().setReceiptMicAlgorithm(messageSecurity.getMdnDigestAlgorithm().toString());
        }
        else
        {
            // Unsigned receipt
            as2Message.setReceiptRequest(new AS2ReceiptRequest(as2Message.getFrom(), null,
                businessProtocol.isSynchronous() ? null : businessProtocol.getDispositionNotificationUrl()));
            getPackagedState().setReceiptRequested(ReceiptType.UNSIGNED);
        }

        // The synchronous flag is recorded for both signed and unsigned requests, but not when no
        // ack was requested.
        getPackagedState().setSynchronousReceiptRequested(businessProtocol.isSynchronous());
    }

    private String getAsynchronousMdnUrl(AS2Message as2Message)
    {
        // Null when setReceiptRequest added no request, so "ediint.mdn.AsynchronousUrl" is then
        // stored as null.
        return as2Message.getReceiptRequest() == null ? null : as2Message.getReceiptRequest()
            .getAsynchronousUrl();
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
}
