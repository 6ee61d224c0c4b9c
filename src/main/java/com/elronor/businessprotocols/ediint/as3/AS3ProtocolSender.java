/*
 * Builds the outgoing AS3Message for either a business message or an MDN, taking compression,
 * receipt and security settings from the AS3 business protocol of the message's binary
 * collaboration. For a business message, the sender contact email is set before the receipt
 * request because it is the fallback disposition address. When a receipt is asked for, the
 * requested receipt type, and for signed receipts the MIC algorithm, are recorded on the packaged
 * state. For an MDN, the routing headers are copied from the ediint.mdn.From and ediint.mdn.To
 * metadata instead of being derived from parties.
 */
package com.elronor.businessprotocols.ediint.as3;

import com.elronor.businessprotocols.ediint.EdiintProtocolSender;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.as3.AS3Message;
import com.elronor.ediintmsg.as3.AS3ReceiptRequest;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

import org.apache.log4j.Logger;

/**
 * An AS3-specific implementation of the {@link EdiintProtocolSender}.
 * 
 */
public class AS3ProtocolSender extends EdiintProtocolSender {

    private static final Logger logger = Logger.getLogger(AS3ProtocolSender.class);

    @Override
    protected EdiintMessage getPackagingMessage_Mdn(Message mdnMessage) throws ProtocolHandlerException, PartyManagerException {
        AS3Message as3Message = new AS3Message();

        // The receipt body is built from the MDN message before the routing headers are copied
        // from its metadata.
        as3Message.setReceipt(buildEdiintReceipt(mdnMessage));
        as3Message.setAS3From(mdnMessage.getMetadata("ediint.mdn.From"));
        as3Message.setAS3To(mdnMessage.getMetadata("ediint.mdn.To"));

        // Security comes from the MDN's own collaboration; if that collaboration's protocol is not
        // AS3, the cast throws ClassCastException.
        setMessageSecurity(as3Message, (AS3) mdnMessage.getBinaryCollaboration().getBusinessProtocol());

        if (shouldSetSubjectHeaderFromMetadata(mdnMessage)) {
            as3Message.setSubject(mdnMessage.getMetadata("SubjectHeader"));
        }

        return as3Message;
    }

    /**
     * {@inheritDoc}
     */
    protected EdiintMessage getPackagingMessage(Message message) throws ProtocolHandlerException, SmimeMessageGeneralException {
        AS3Message as3Message = new AS3Message();

        AS3 as3 = (AS3) message.getBinaryCollaboration().getBusinessProtocol();

        // Each header picks the true or the immediate party's routing id on its own test, so a
        // true receiver can be paired with an immediate sender.
        as3Message.setAS3To(shouldUseTrueReceiverRoutingId(message) ? getTrueReceiver(message) : getImmediateReceiver(message));
        as3Message.setAS3From(shouldUseTrueSenderRoutingId(message) ? getTrueSender(message) : getImmediateSender(message));

        setTrueSenderAndReceiver(as3Message, message);

        // This must run before setReceiptRequest, which falls back to this From value when no
        // disposition notification URL is configured.
        as3Message.setFrom(getSenderContactEmail(message));

        setCompression(as3Message, as3.getCompressionType());
        // AS3-From and AS3-To are already set at this point, so the fallback warning inside can
        // name both parties.
        setReceiptRequest(as3Message, as3);
        setMessageSecurity(as3Message, as3);

        if (shouldSetSubjectHeaderFromMetadata(message)) {
            as3Message.setSubject(message.getMetadata("SubjectHeader"));
        }

        return as3Message;
    }

    /**
     * Sets an {@link com.elronor.ediintmsg.as3.AS3ReceiptRequest} on <code>as3Message</code> based on the
     * given properties from <code>businessProtocol</code>.
     * 
     * @param as3Message
     *            The AS3 message for which the receipt request shall be set.
     * @param businessProtocol
     *            The AS3 business protocol from which receipt request properties shall be determined.
     * @throws SmimeMessageGeneralException
     *             Indicates that the receipt request headers cannot be specified because there is an issue with
     *             the algorithm.
     */
    protected void setReceiptRequest(AS3Message as3Message, AS3 businessProtocol) throws SmimeMessageGeneralException {

        // When no acknowledgement is requested, no receipt request is set and the packaged state
        // is left unchanged.
        if (!businessProtocol.isAckRequested()) {
            return;
        }

        EdiintMessageSecurity messageSecurity = (EdiintMessageSecurity) businessProtocol.getMessageSecurity();

        String dispositionNotificationUrl = businessProtocol.getDispositionNotificationUrl();
        // Only null triggers the fallback; any non-null configured URL is used as given.
        if (dispositionNotificationUrl == null) {
            // If they didn't specify a MDN URL, just use the sender's contact email as a default.
            logger.warn("No disposition notification URL specified for AS3 message from " + as3Message.getAS3From() + " to " + as3Message.getAS3To() + ": defaulting to sender contact email of " + as3Message.getFrom());
            dispositionNotificationUrl = as3Message.getFrom();
        }

        // For a signed MDN, the digest algorithm goes into the request and is also stored on the
        // packaged state as a string, next to the SIGNED receipt type.
        if (messageSecurity.isMdnSigned()) {
            as3Message.setReceiptRequest(new AS3ReceiptRequest(dispositionNotificationUrl, messageSecurity.getMdnDigestAlgorithm()));

            getPackagedState().setReceiptRequested(ReceiptType.SIGNED);
            getPackagedState().setReceiptMicAlgorithm(messageSecurity.getMdnDigestAlgorithm().toString());
        } else {
            // The unsigned branch records the UNSIGNED receipt type but no MIC algorithm.
            as3Message.setReceiptRequest(new AS3ReceiptRequest(dispositionNotificationUrl));

            getPackagedState().setReceiptRequested(ReceiptType.UNSIGNED);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected String getMessagingProtocolType() {
        // The messaging protocol type and version are fixed constants for every AS3 message sent.
        return "AS3";
    }

    /**
     * {@inheritDoc}
     */
    protected String getMessagingProtocolVersion() {
        return "1.0";
    }

}
