/*
 * Receives an inbound EDIINT message, unpackages it with the receiving hosted party's PSE, and
 * turns it into one Message per payload, plus an outgoing MDN when the sender asked for one.
 * receive drives the whole flow. Subclasses parse the raw S/MIME data and choose parties through
 * abstract hooks. finishUnpackaging fans the payloads out, processRequest and createMdn build the
 * acknowledgment, and processMdn matches an inbound MDN to the outbound message it answers and
 * records delivery. Certificate-exchange (CEM) messages are detected by content type, and their
 * certs-only parts go into the certificate store. When the inbound connection is closed depends on
 * whether a synchronous MDN will still be written on it.
 */
package com.elronor.businessprotocols.ediint;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.common.CycloneMetadataHeaders;
import com.elronor.businessprotocols.ediint.as2.SynchronousResponseException;
import com.elronor.businessprotocols.smime.SmimeProtocolReceiver;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceipt;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.content.CertificateContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.NullDocumentContent;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.smimemsg.SmimeMessage;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses supply parsing (beginUnpackage), ignore rules, party selection, MDN addressing and
 * protocol names; the processing order and all shared checks live here.
 */
public abstract class EdiintProtocolReceiver extends SmimeProtocolReceiver {

    private static final Logger logger = Logger
            .getLogger(EdiintProtocolReceiver.class.getName());

    /**
     * Returns the messages to pass on: the payload messages, possibly followed by a new MDN, or
     * just the received message. Each exception type caught below rejects the received message
     * instead of propagating. The finally block makes sure the result is never empty.
     */
    @Override
    public Message[] receive(Message receivedMessage) {

        ArrayList<Message> results = new ArrayList<Message>();

        VirtualData smimeData = receivedMessage.getContent();
        // The stream over the raw content is closed in the finally block on every path, including
        // early returns.
        VirtualDataInputStream contentSource = new VirtualDataInputStream(
                smimeData);

        try {
            // The subclass parses the S/MIME data into an EdiintMessage. A parse failure arrives
            // as SmimeMessageException and rejects the message in the first catch block.
            EdiintMessage ediintMessage = beginUnpackage(receivedMessage,
                    contentSource);

            // The connection is released here, right after parsing, when nothing will be written
            // back on it. Otherwise it stays open until the decision in the finally block.
            if (!isSynchronousMdnExpected(ediintMessage)) {
                ConnectionUtil.closeConnection(receivedMessage);
            }

            // Ignored messages are returned unchanged, before parties, subject or payloads are
            // touched. The finally block still runs for them.
            if (shouldIgnoreMessage(receivedMessage, ediintMessage)) {
                results.add(receivedMessage);
                return results.toArray(new Message[results.size()]);
            }

            // Set the sender and receiver parties from the EDIINT message
            setParties(receivedMessage, ediintMessage);

            // True sender and receiver resolution comes after setParties, so it can rely on the
            // party ids just set.
            setTrueSenderAndReceiver(receivedMessage, ediintMessage);

            setSubject(receivedMessage, ediintMessage);

            setCc(receivedMessage, ediintMessage);

            // Any earlier step may have rejected the message, for instance an unknown party. A
            // message in a final state skips unpackaging and MDN creation, and the finally block
            // returns it alone.
            if (!receivedMessage.getCurrentState().isFinal()) {

                // Begin unpackaging with the cert for the EDIINT BizProtocol
                // party this message is intended for.
                Message[] finishedResults = finishUnpackaging(receivedMessage,
                        ediintMessage, getPSEId(receivedMessage
                                .getReceiverPartyId()));

                // EDIINT header metadata is applied to each result after any MDN processing for
                // that result, so it is the last thing written to each one.
                for (Message finishedResult : finishedResults) {
                    // For an inbound MDN, each payload message is matched against the original
                    // outbound message. Other messages are only collected.
                    if (isMdn(ediintMessage)) {
                        results.add(finishedResult);
                        processMdn(finishedResult, ediintMessage);
                    } else {
                        results.add(finishedResult);
                    }

                    setMetadata(finishedResult, ediintMessage);
                }

                // The outgoing MDN is built from the received message, which is also the first
                // payload message. It is added after all payload messages.
                Message mdn = processRequest(receivedMessage, ediintMessage);
                if (mdn != null) {
                    results.add(mdn);
                }

            } // Not rejected

        }

        catch (SmimeMessageException e) {
            // Parse and S/MIME errors carry their own event type and details, which are reused for
            // the rejection.
            logger.error("Error setting content source", e);
            receivedMessage.reject(e.getEventType(), e
                    .getExtendedEventContent());
        }

        catch (IOException e) {
            logger.error("Error getting unpackaged content", e);
            // I/O failures while unpackaging are reported as unexpected processing errors.
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, 
                    new ExtendedEventContent("Error", e.getMessage()));
        }

        catch (PartyManagerException e) {
            // Thrown by getPSEId when the receiver party cannot be looked up, so it is reported as
            // an unknown receiver.
            logger.error("Error determining receiver party", e);
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                    new ExtendedEventContent("Error", e.getMessage()));
        }

        catch (SynchronousResponseException e) {
            // Raised by the shouldIgnoreMessage hook, and it carries its own event type and
            // details.
            logger.error("Invalid synchronous response", e);
            receivedMessage.reject(e.getEventType(), e
                    .getExtendedEventContent());
        }

        catch (IllegalStateTransitionException e) {
            // Raised while moving an original message to its delivered state for an MDN, so it is
            // reported as an unmatched response.
            logger.error("Mdn received for message that is not in ProducedMessageState.");
            receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse, 
                    new ExtendedEventContent("Error", e.getMessage()));
        }

        finally {
            StreamUtil.ensureClosed(contentSource);
            // An empty list means an exception escaped before anything was added. Adding the
            // received message keeps the result non-empty, which isRejectedWithNoMdn relies on
            // when it reads element 0.
            if (results.size() == 0) {
                results.add(receivedMessage);
            }


            // We've finished processing so we no longer need to maintain a
            // connection to the client. However, in the case of synchronous
            // MDN, the actual MDN is sent after this method is finished. So in
            // the case of synchronous MDN we can't close the connection.

            // If we forgot the connection when we received the request for
            // synchronous MDN, it would be possible for the request's
            // connection to get reused for the MDN.
            if (isRejectedWithNoMdn(results)) {
                ConnectionUtil.closeConnection(receivedMessage);
            }

            // The connection id is cleared on every path, and only after the close decision above
            // has used the message.
            receivedMessage.setMetadata("ConnectionId", null);
        }

        return results.toArray(new Message[results.size()]);
    }

    /**
     * Subclass hook checked right after parsing. Returning true makes receive return the received
     * message without party setup, unpackaging or an MDN.
     */
    protected abstract boolean shouldIgnoreMessage(Message receivedMessage,
            EdiintMessage ediintMessage) throws SynchronousResponseException;

    /*
     * If the message was rejected and no mdn was created, we want to return
     * true. If the message was rejected, but an mdn was created (for instance
     * because of MicMismatch), we want to return false.
     */
    private boolean isRejectedWithNoMdn(ArrayList results) {
        // results always holds at least one element here, because receive fills it before calling
        // this. Example: [rejected message] gives true; [rejected message, MDN] gives false;
        // [accepted message] gives false.
        return (((Message) results.get(0)).isRejected()) && results.size() == 1;
    }

    /**
     * Must return a parsed EdiintMessage whose headers, receipt and receipt request the rest of
     * receive reads.
     */
    protected abstract EdiintMessage beginUnpackage(Message receivedMessage,
            InputStream contentSource) throws SmimeMessageException;

    protected void setParties(Message receivedMessage,
            EdiintMessage ediintMessage) {
        // Receiver before sender. receive later reads getReceiverPartyId to choose the PSE for
        // unpackaging.
        setReceiverPartyId(receivedMessage, ediintMessage);
        setSenderPartyId(receivedMessage, ediintMessage);
    }

    protected abstract void setReceiverPartyId(Message receivedMessage,
            EdiintMessage ediintMessage);

    protected abstract void setSenderPartyId(Message receivedMessage,
            EdiintMessage ediintMessage);

    protected RoutingId getSenderRoutingId(SmimeMessage message) {

        // The superclass lookup wins, and the EDIINT From header is only a fallback.
        RoutingId routingId = super.getSenderRoutingId(message);
        if (routingId != null) {
            return routingId;
        }

        // The fallback is used only when its system property allows it, and only if isValidParty
        // accepts the id. A missing From value gives null.
        if (shouldParseEdiintFromHeaderForTrueSender()) {
            EdiintMessage ediintMessage = (EdiintMessage) message;
            routingId = ediintMessage.getEdiintSenderId() == null ? null
                    : new RoutingId("", ediintMessage.getEdiintSenderId());
            if (isValidParty(routingId)) {
                return routingId;
            }
        }

        return null;
    }

    @Override
    protected void setTrueSenderAndReceiver(Message receivedmessage,
            SmimeMessage smimeMessage) {

        // The true sender is resolved only when at least one of the three sender sources is
        // enabled. The true receiver is always resolved.
        if (shouldParseEdiintFromHeaderForTrueSender()
                || shouldParseTrueSenderHeader() || shouldParseSubjectHeader()) {
            setTrueSender(receivedmessage, smimeMessage);
        }

        setTrueReceiver(receivedmessage, smimeMessage);
    }

    protected RoutingId getReceiverRoutingId(SmimeMessage message) {

        // The superclass lookup wins, and the EDIINT To header is only a fallback.
        RoutingId routingId = super.getReceiverRoutingId(message);
        if (routingId != null) {
            return routingId;
        }

        // Mirror of getSenderRoutingId for the To header, controlled by its own system property.
        if (shouldParseEdiintToHeaderForTrueReceiver()) {

            EdiintMessage ediintMessage = (EdiintMessage) message;
            routingId = ediintMessage.getEdiintReceiverId() == null ? null
                    : new RoutingId("", ediintMessage.getEdiintReceiverId());

            if (isValidParty(routingId)) {
                return routingId;
            }
        }

        return null;
    }

    protected boolean shouldParseEdiintFromHeaderForTrueSender() {
        // Reads the system property, with true passed as the default value.
        return SystemProperties
                .getValueAsBoolean(
                        "ediint.getTrueSenderRoutingIdFromFromHeader",
                        Boolean
                                .parseBoolean("true"));
    }

    protected boolean shouldParseEdiintToHeaderForTrueReceiver() {
        // Reads the system property, with true passed as the default value.
        return SystemProperties
                .getValueAsBoolean(
                        "ediint.getTrueReceiverRoutingIdFromToHeader",
                        Boolean
                                .parseBoolean("true"));
    }

    protected void setMetadata(Message receivedMessage,
            EdiintMessage ediintMessage) {
        // Copies the parsed EDIINT headers onto the given message as metadata.
        new CycloneMetadataHeaders(ediintMessage.getHeaders())
                .setOn(receivedMessage);
    }

    protected Message[] finishUnpackaging(Message receivedMessage,
            EdiintMessage ediintMessage, PSEId pseId) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Unpackaging with PSEId=" + pseId);
        }

        // Unpackaging must run before getPayloads, which reads its result. A null PSEId, from a
        // receiver without a PSE, is passed through unchanged.
        ediintMessage.unpackage(pseId);
        DocumentContent[] payloads = ediintMessage.getPayloads();

        // A message without payloads still yields one result message carrying NullDocumentContent,
        // so PayloadCount is at least "1".
        if (payloads == null || payloads.length == 0) {
            payloads = new DocumentContent[] { NullDocumentContent
                    .getInstance() };
        }

        // Set on the received message before any copies are made. Example: three payloads give
        // PayloadCount "3".
        receivedMessage.setMetadata("PayloadCount", Integer
                .toString(payloads.length));

        ArrayList<Message> children = new ArrayList<Message>();
        ArrayList<Message> toReturn = new ArrayList<Message>();

        // Payload 0 reuses the received message, and each later payload gets a copy kept as a
        // child. Example: three payloads return the received message followed by two copies.
        for (int i = 0; i < payloads.length; i++) {
            Message temp;

            if (i == 0) {
                temp = receivedMessage;
                toReturn.add(temp);
            } else {
                temp = receivedMessage.copy(true);
                children.add(temp);
            }
            temp.setContentMimeType(payloads[i].getMimeType());
            temp.setConsumptionFilename(payloads[i].getFileName());
            // The production filename mirrors the payload's consumption filename.
            temp.setProductionFilename(temp.getConsumptionFilename());
            // 2 = receipt, 1 = normal message
            temp.setType(ediintMessage.isReceipt() ? 2 : 1);
            // Each message gets its own unpackaged state, built fresh from the same EdiintMessage,
            // paired with that payload's data.
            temp.setUnpackagedState(buildUnpackagedState(ediintMessage),
                    payloads[i].getVirtualData());
            // A disposition recorded during unpackaging marks each payload message rejected with
            // the disposition's own event and content.
            if (ediintMessage.getDisposition() != null) {
                temp.setRejectedState(ediintMessage.getDisposition()
                        .getEventType(), ediintMessage.getDisposition()
                        .getExtendedEventContent());
            }
            // The return value is not used here; the test below reads temp.isDuplicate().
            isDuplicate(temp);

            // Only non-receipt messages are rejected as duplicates. Duplicate receipts are left to
            // processMdn, which flags them when the original is already delivered.
            if ((!temp.isReceipt()) && (temp.isDuplicate())) {
                temp
                        .reject(EventType.Messaging_Message_Duplicate_Message);
            }

            // isCEMMessage reads the content type set from payload 0. A CEM message therefore
            // stops after the first pass and creates no copies, and handleCemMessage processes its
            // other payloads.
            if (isCEMMessage(receivedMessage)) {
                break;
            }
        }

        // For a CEM message with more than one payload, only the received message is returned,
        // even if a certs-only part rejected it.
        if (handleCemMessage(receivedMessage, ediintMessage)) {
            return new Message[] { receivedMessage };
        }

        // Children are registered on the received message as its parent state before they are
        // appended to the result.
        if (children.size() > 0) {
            receivedMessage.setParentMessageState(children);
            toReturn.addAll(children);
        }

        return toReturn.toArray(new Message[toReturn.size()]);
    }

    private boolean isCEMMessage(Message receivedMessage) {
        // The comparison ignores case, so any capitalisation of the CEM content type matches.
        return "application/ediint-cert-exchange+xml".
                        equalsIgnoreCase(receivedMessage.getContentMimeType());
    }

    protected UnpackagedMessageState buildUnpackagedState(
            EdiintMessage ediintMessage) {

        // createInstance picks the receipt or message variant of the state from isReceipt.
        UnpackagedMessageState state = UnpackagedMessageState
                .createInstance(ediintMessage.isReceipt());
        state.setMessagingProtocol(getMessagingProtocolType(),
                getMessagingProtocolVersion());
        state.setMessageId(ediintMessage.getMessageId());
        state.setContentMic(ediintMessage.getMicAlgorithm().toString(),
                ediintMessage.getMic());
        state.setCompressionType(ediintMessage.getCompressionType());
        setSecurityInfo(state, ediintMessage);

        // Maps the receipt request. Absent gives NONE, signed gives SIGNED plus the requested MIC
        // algorithm, and unsigned gives UNSIGNED.
        if (ediintMessage.getEdiintReceiptRequest() == null) {
            state.setReceiptRequested(ReceiptType.NONE);
        } else {
            if (ediintMessage.getEdiintReceiptRequest().isSigned()) {
                state.setReceiptRequested(ReceiptType.SIGNED);
                state.setReceiptMicAlgorithm(ediintMessage
                        .getEdiintReceiptRequest().getMicAlgorithm()
                        .toString());
            } else {
                state.setReceiptRequested(ReceiptType.UNSIGNED);
            }
        }

        return state;
    }

    protected void setSecurityInfo(UnpackagedMessageState state,
            EdiintMessage ediintMessage) {

        // Encryption details are recorded only when the message was encrypted.
        if (ediintMessage.shouldEncrypt()) {
            state.setEncryptionInfo(ediintMessage.getRecipientCertificateId()
                    .toString(), ediintMessage.getEncryptionAlgorithm()
                    .toString(), ediintMessage.getEncryptionKeyLength());
        }

        // Signature details need both a signed message and a known signing certificate id.
        if ((ediintMessage.shouldSign())
                && (ediintMessage.getSigningCertificateId() != null)) {
            state.setSignatureInfo(ediintMessage.getSigningCertificateId()
                    .toString(), ediintMessage.getDigestAlgorithm().toString());
        }
    }

    private boolean isMdn(EdiintMessage ediintMessage) {
        // An inbound message counts as an MDN when parsing produced a receipt.
        return ediintMessage.getReceipt() != null;
    }

    private boolean isMdnRequested(EdiintMessage ediintMessage) {
        // A receipt request on the inbound message means the sender asked for an MDN.
        return ediintMessage.getEdiintReceiptRequest() != null;
    }

    protected Message processRequest(Message receivedMessage,
            EdiintMessage ediintMessage) throws SmimeMessageGeneralException {

        // The verification certificate check runs before any MDN decision, and its result is not
        // used here.
        checkVerificationCertificate(receivedMessage);

        // No Synchronous MDNs for resubmissions
        if (isSynchronousMdnExpected(ediintMessage)
                && (receivedMessage.getState("Resubmitted") != null)) {
            // A resubmitted message whose request expected a synchronous MDN gets no MDN at all;
            // only the error is logged.
            logger
                    .error("Cannot resend synchronous receipt for resubmitted inbound message");
            return null;
        }

        // An MDN is created only for a non-receipt message that requested one, so receipts are not
        // acknowledged in turn.
        return ((!ediintMessage.isReceipt()) && (isMdnRequested(ediintMessage)) ? createMdn(
                receivedMessage, ediintMessage) : null);
    }

    protected Message createMdn(Message receivedMessage,
            EdiintMessage ediintMessage) throws SmimeMessageGeneralException {

        // Both MDN addresses come from subclass hooks. A null from either rejects the received
        // message, and no MDN is returned.
        String senderRoutingIdStr = getMdnTo(receivedMessage, ediintMessage);
        if (senderRoutingIdStr == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
                    new ExtendedEventContent("Error",
                            "Cannot build an acknowledgment for an Unknown Sender"));
            return null;
        }

        String mdnFrom = getMdnFrom(receivedMessage, ediintMessage);
        if (mdnFrom == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
                    new ExtendedEventContent("Error",
                    "Cannot build an acknowledgment for an Unknown Receiver"));
            return null;
        }

        // The receipt starts with no content. Its unpackaged state is attached last, with null
        // data.
        Message mdn = new Message(null);
        // 2 = receipt
        mdn.setType(2);

        // The peer-to-peer content type carries over from the received message to the MDN.
        if ("application/x-cyclone-peer-to-peer"
                .equals(receivedMessage.getContentMimeType())) {
            mdn.setContentMimeType("application/x-cyclone-peer-to-peer");
        }

        // The original message's sender is the receiver of the MDN.
        mdn.setReceiverPartyId(receivedMessage.getSenderPartyId());

        // sender message becomes the receiver party of the receipt message..
        // receiver party becomes sender party of receipt message unless in
        // webtrader scenario. In that case, we want to send the receipt from
        // the webtrader to the webtrader sponsor. This is so that web trader
        // sponsor is looked up when signing the ack (or other actions on ack).
        String webtraderHeader = ediintMessage.getHeaders().getHeader(
                "Document-Sent-By-Webtrader", null);

        // A blank or absent Document-Sent-By-Webtrader header means the ordinary, non-webtrader
        // case.
        if (StringUtil.isNullEmptyOrBlank(webtraderHeader)) {
            // not in webtrader scenario
            mdn.setSenderPartyId(receivedMessage.getReceiverPartyId());
        } else {
            // in webtrader scenario
            Party msgSenderSponsor = findMessageSenderSponsor(senderRoutingIdStr);
            if (msgSenderSponsor != null) {
                mdn.setSenderPartyId(msgSenderSponsor.getId());
            } else {
                // fall back to the message receiver as receipt sender
                mdn.setSenderPartyId(receivedMessage.getReceiverPartyId());
                logger
                        .warn("unable to set receipt sender to original message"
                                + " sender's sponsor party, using message receiver instead");
            }
        }
        
      

        // Links the receipt back to the message it acknowledges.
        mdn.setRefToMessage(receivedMessage);

        // The requested MIC algorithm is recorded only when the receipt request names one.
        if (ediintMessage.getEdiintReceiptRequest().getMicAlgorithm() != null) {
            mdn.setMetadata("ediint.MicAlgorithm",
                    ediintMessage.getEdiintReceiptRequest().getMicAlgorithm()
                            .toString());
        }
        mdn.setMetadata("DocumentType",
                "Receipt");
        // These ediint.mdn.* keys describe the acknowledgment: its addresses, the original ids,
        // the MIC, the requested signing and the recipients.
        mdn.setMetadata("ediint.mdn.To", senderRoutingIdStr);
        mdn.setMetadata("ediint.mdn.From", mdnFrom);
        mdn.setMetadata("ediint.mdn.OriginalMessageId",
                ediintMessage.getMessageId());
        mdn.setMetadata("ediint.mdn.OriginalMessageCoreId",
                receivedMessage.getCoreId());
        // The received MIC is stored Base64-encoded without a line suffix. When there is no MIC,
        // the key is not set.
        if (ediintMessage.getMic() != null) {
            mdn.setMetadata(
                    "ediint.mdn.ReceivedContentMic",
                     Base64.encodeWithoutLineSuffix(ediintMessage.getMic()));
        }

        // The MIC algorithm is stored as its MIME name, converted through PackagerUtility.
        mdn.setMetadata(
                "ediint.mdn.ReceivedContentMicAlgorithm",
                PackagerUtility
                        .digestAlgorithmIdentifierToMime(ediintMessage
                                .getMicAlgorithm()));
        mdn.setMetadata("ediint.mdn.SignedRequested", Boolean
                .toString(ediintMessage.getEdiintReceiptRequest().isSigned()));
        mdn.setMetadata("ediint.mdn.OriginalSender", ediintMessage
                .getReceiptFrom());
        mdn.setMetadata("ediint.mdn.OriginalRecipient",
                ediintMessage.getReceiptOriginalRecipient());
        mdn.setMetadata("ediint.mdn.FinalRecipient", ediintMessage
                .getReceiptFinalRecipient());
        mdn.setMetadata("ediint.mdn.OriginalProcessedTime",
                ediintMessage.getWhenProcessed());

        // A disposition from unpackaging is carried into the MDN metadata, so the acknowledgment
        // reports the failure along with the rejection set in finishUnpackaging.
        SmimeMessageException disposition = ediintMessage.getDisposition();

        if (disposition != null) {
            mdn.setMetadata("ediint.mdn.Disposition.Modifier",
                    disposition.getDispositionModifier());
            mdn.setMetadata(
                    "ediint.mdn.Disposition.Modifier.Description",
                    disposition.getDispositionDescription());
            mdn.setMetadata("ediint.mdn.Disposition.Description",
                    disposition.getDescription());
        }

        // The receipt's protocol comes from the receipt request through subclass hooks, separate
        // from the inbound message's protocol.
        UnpackagedMessageState state = new CreatedReceiptState();
        state.setMessagingProtocol(getMdnBusinessProtocolType(ediintMessage
                .getEdiintReceiptRequest()), getMdnBusinessProtocolVersion(ediintMessage
                        .getEdiintReceiptRequest()));

        mdn.setUnpackagedState(state, null);

        return mdn;
    }

    /**
     * Find the party that sponsors the Web Trader message sender; returns
     * null if no such party is found.
     */
    protected Party findMessageSenderSponsor(String routingIdStr) {
        RoutingId senderRoutingId = new RoutingId("", routingIdStr);
        Party result;

        try {
            Party party = PartyManagerFactory
                    .getPartyManager().getPartyByRoutingId(senderRoutingId);
            // A null party, a party that is not a web trader, or a web trader without a sponsor,
            // yields null, and createMdn then falls back to the message receiver.
            result = party instanceof WebTraderParty ? ((WebTraderParty) party).getSponsor() : null;
        } catch (PartyManagerException pmEx) {
            // A lookup error is logged and also yields null.
            result = null;
            logger.warn("unable to find webtrader party for routingId: "
                    + routingIdStr);
        }
        return result;
    }

    /**
     * Subclass hook for the MDN To value; a null return stops createMdn and rejects the message as
     * from an unknown sender.
     */
    protected abstract String getMdnTo(Message receivedMessage,
            EdiintMessage ediintMessage);

    /**
     * Subclass hook for the MDN From value; a null return stops createMdn and rejects the message
     * as for an unknown receiver.
     */
    protected abstract String getMdnFrom(Message receivedMessage,
            EdiintMessage ediintMessage);

    protected void processMdn(Message mdn, EdiintMessage ediintMessage)
            throws IllegalStateTransitionException, IOException {
        // A rejected inbound MDN is not matched. Only the message it already references, if any,
        // is rejected.
        if (mdn.isRejected()) {
                // publish unexpected response event (and update referenced 
                // message state if present) and return
                Message refToMsg = mdn.getRefToMessage();
                if (null != refToMsg) {
                    refToMsg.reject(EventType.Messaging_Message_UnexpectedResponse,
                                    new ExtendedEventContent("Error",
                                        "Synchronous response was rejected for following reason: " 
                                        + mdn.getRejectedReason()));
                }
                return;
        }

        // Matching uses the original message id taken from the receipt's MDN part.
        EdiintReceipt receipt = ediintMessage.getReceipt();
        String originalMessageId = receipt.getMdn().getOriginalMessageId();
        PackagedMessageState state = findOriginalMessage(originalMessageId);

        // With no stored outbound message for that id, the MDN is forwarded to peers, ignored or
        // rejected by handleUnmatchedMdn.
        if (state == null) {
            handleUnmatchedMdn(mdn, originalMessageId);
            return;
        }

        Message originalMessage = state.getMessage();
        // The MDN now references the matched original message, replacing any earlier reference.
        mdn.setRefToMessage(originalMessage);

        // An original that is already rejected makes the MDN rejected; the original is left as it
        // is.
        if (originalMessage.isRejected()) { 
            logger.warn("Rejecting MDN because message " + originalMessageId
                    + " is in the Rejected state");
            mdn.reject(
                EventType.Messaging_Message_UnexpectedResponse_OriginalRejected,
                new ExtendedEventContent("Error",
                    "Original Message is already rejected."));
            return;
        }

        // Even if we reject, copy all the receipt metadata over
        mdn.setMetadata("DocumentType",
                "Receipt");
        // Uses the message id from the stored state, and the Date header of the MDN as processed
        // time.
        mdn.setMetadata("ediint.mdn.OriginalMessageId", state
                .getMessageId());
        mdn.setMetadata("ediint.mdn.OriginalMessageCoreId",
                originalMessage.getCoreId());
        mdn.setMetadata("ediint.mdn.OriginalProcessedTime",
                ediintMessage.getHeaders().getHeader(
                        "Date", null));
        // Recipient metadata is set only when the receipt, its MDN part and its original recipient
        // are all present.
        if (ediintMessage.getReceipt() != null) {
            if (ediintMessage.getReceipt().getMdn() != null) {
                if (ediintMessage.getReceipt().getMdn()
                        .getOriginalRecipient() != null) {
                    mdn
                            .setMetadata(
                                    "ediint.mdn.OriginalRecipient",
                                    ediintMessage.getReceipt().getMdn()
                                            .getOriginalRecipient()
                                            .toString());
                }
            }

        }

        // Carry the peer-to-peer content type of the original message over
        if ("application/x-cyclone-peer-to-peer"
                .equals(originalMessage.getContentMimeType())) {
            mdn.setMetadata(
                    "ContentMimeType",
                    "application/x-cyclone-peer-to-peer");
        }
        // The checks run in order: a receipt must have been requested, and a signed one if SIGNED
        // was requested. Each failure rejects the MDN and returns before delivery is recorded.
        if (!state.isReceiptRequested()) {
            logger.warn("Rejecting MDN because message " + originalMessageId
                    + " did not request a receipt");
            mdn.reject(EventType.Messaging_Message_UnexpectedResponse,
                    new ExtendedEventContent("Error",
                            "No acknowledgment was requested."));
            return;
        }

        if (ReceiptType.SIGNED.equals(state.getReceiptRequested())
                && !ediintMessage.shouldSign()) {
            logger
                    .warn("Rejecting unsigned MDN because message "
                            + originalMessageId
                            + " requested a signed receipt");
            mdn.reject(EventType.Messaging_Message_UnexpectedResponse,
                    new ExtendedEventContent("Error",
                            "Requested signed acknowledgement but received unsigned acknowledgement"));
            return;
        }

        // A second MDN for a message already in Delivered state is flagged duplicate, and an event
        // is published. Processing still continues to setDeliveredState.
        if (originalMessage.getCurrentStateType().equals(
                "Delivered")) {
            logger
                    .warn("Duplicate MDN received for message: "
                            + state.getMessageId());
            mdn.setDuplicate(true);
            Event
                    .publish(
                            EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse,
                            mdn);
        }

        // The && chain short-circuits. If checkDisposition fails, checkVerificationCertificate and
        // checkMic do not run, so their metadata and events are skipped. Example: a blank
        // disposition, a passing certificate check and a matching MIC give true.
        Message.setDeliveredState(
                originalMessage.getIdentity(),
                originalMessage.getCoreId(),
                EventType.Messaging_Message_PayloadDelivered, mdn,
                checkDisposition(receipt, mdn) && checkVerificationCertificate(mdn)
                        && checkMic(ediintMessage, mdn, receipt, state), true);

    }

    private void handleUnmatchedMdn(final Message mdn, String originalMessageId)
            throws IOException {

        // If present, PeerNetwork has forwarded the MDN to all other peer
        // nodes. The original message may not have been present in this
        // node, so by definition other nodes will also see the MDN as
        // unmatched. Eventually one node will find the original message.
        // This node will set the forwarded message state, which we check
        // for to prevent an endless chain of forwards.
        if (mdn.getState("Forwarded") != null) {
            logger
                    .debug("Ignored forwarded MDN for message"
                            + originalMessageId
                            + " because this cluster does not own the original message."
                            + " (Unknown MDNs are forwarded to all peers,"
                            + " and the one that owns the original message accepts the MDN.)");

            // Marks the forwarded MDN ignored, so this node neither rejects it nor forwards it
            // again.
            mdn
                    .setIgnoredState("Forwarded receipt belongs to a message that is not owned by this cluster");
            return;
        }

        // Forwarding needs an operational peer network and a successful forwardReceipt of the
        // consumed content. Because of &&, the backup content is loaded only when the network is
        // operational. Any other outcome rejects the MDN as unmatched.
        if (PeerNetworkUtil.isOperational()
                && PeerNetwork.forwardReceipt(mdn.getConsumedState(false)
                        .loadContentFromBackupFile(), mdn
                        .getConsumptionExchangePoint(),
                        getMessagingProtocolType())) {
            logger
                    .debug("Forwarded MDN for message "
                            + originalMessageId
                            + " to peers because this cluster does not own the original message");
            mdn
                    .setIgnoredState("Forwarded receipt to peers because this cluster does not own the original message");
        } else {
            logger.debug("Rejecting MDN because message "
                    + originalMessageId + " not found in runtime database");
            mdn
                    .reject(
                            EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse,
                            new ExtendedEventContent(
                                    "Error",
                                    "No message found in runtime database corresponding to MDN; originalMessageId="
                                            + originalMessageId));
        }
    }

    private boolean checkMic(EdiintMessage ediintMessage, Message mdn,
            EdiintReceipt receipt, PackagedMessageState state) {

        // Outcomes: a signed MDN without a MIC fails; an unsigned MDN passes whatever MIC it
        // carries; a signed MDN passes when no content MIC was stored; otherwise the strings must
        // match exactly.
        String receivedContentMic = ((receipt.getMic() == null) ? null
                : Base64.encodeWithoutLineSuffix(receipt.getMic()));
        // Save the (claimed) received mic for user information, even though it
        // may not be meaningful
        if (receivedContentMic != null) {
            mdn.setMetadata("ediint.mdn.ReceivedContentMic",
                    receivedContentMic);
        }
        if (receipt.getMicAlgorithm() != null) {
            // Do not correct client typos... if the algorithm is bad, the mic
            // will surely not match. Just save as with other extracted metadata
            mdn.setMetadata(
                    "ediint.mdn.ReceivedContentMicAlgorithm",
                    receipt.getMicAlgorithm().toString());
        }

        // signed mdn must have received mic
        if (ediintMessage.shouldSign() && receivedContentMic == null) {
            logger.warn("Signed MDN for message " + state.getMessageId()
                    + " does not contain a Received-Content-MIC");
            // MicFailed metadata and the MicMismatch event report the failure. The false result
            // also becomes false in the setDeliveredState call of processMdn.
            mdn.setMetadata("ediint.mdn.MicFailed", Boolean
                    .toString(true));
            Event
                    .publish(
                            EventType.Messaging_Message_UnexpectedResponse_MicMismatch,
                            mdn);
            return false;
        }

        // Unsigned mdn may have received mic, but we have no way of relying on
        // it.
        if (!ediintMessage.shouldSign()) {

            if (receivedContentMic != null) {
                logger.info("Ignoring \"Received-Content-MIC: "
                        + receivedContentMic + ", "
                        + receipt.getMicAlgorithm()
                        + "\" in unsigned MDN for message "
                        + state.getMessageId());

            }

            return true;
        }

        // At this point we know the mdn is signed and must have a mic if our
        // original outgoing message required one.
        if (state.getContentMic() == null) {
            return true;
        }

        // we checked before that this message is signed and has a mic. So if
        // the state MIC does not equal the received mic, we reject.
        if (!state.getContentMic().equals(receivedContentMic)) {
            // Example: a stored MIC "abc=" and a received "abd=" differ, so the MDN is flagged and
            // false is returned. The comparison is a case-sensitive string equals.
            logger.warn("Bad Received-Content-MIC in MDN for message "
                    + state.getMessageId() + ".  Expected: "
                    + state.getContentMic() + " but was: "
                    + receivedContentMic);
            mdn.setMetadata("ediint.mdn.MicFailed", Boolean
                    .toString(true));
            Event
                    .publish(
                            EventType.Messaging_Message_UnexpectedResponse_MicMismatch,
                            mdn);
            return false;
        }

        return true;
    }

    private boolean checkDisposition(EdiintReceipt receipt, Message mdn) {
        // A present disposition string is recorded, published with the receipt's own event type,
        // and fails the check. Only a null or blank one passes.
        String disposition = receipt.getDispositionString();

        if (StringUtil.isNullEmptyOrBlank(receipt.getDispositionString())) {
            return true;
        }

        mdn.setMetadata("ediint.mdn.Disposition.Description",
                disposition);
        Event.publish(receipt.getDispositionEventType(), mdn,
                new ExtendedEventContent("Disposition", disposition));
        return false;
    }

    /**
     * Find the original undelivered message for this messageId, falling back
     * to any message with that id.
     */
    protected PackagedMessageState findOriginalMessage(String messageId) {

        // Prefers an undelivered original. Falling back to any message with the id lets processMdn
        // detect duplicate MDNs for delivered messages.
        PackagedMessageState state = PackagedMessageState
                .findOriginalUndeliveredMessage(messageId);
        return (state == null) ? PackagedMessageState.find(messageId) : state;
    }

    /**
     * @param ediintMessage
     * @return True if the request to which the ediintMessage is responding was
     *         executed synchronously, and no synchronous MDN was received. False
     *         otherwise.
     */
    protected boolean isSynchronousMdnExpected(EdiintMessage ediintMessage) {
        // Returning false makes receive release the connection right after parsing. An override
        // returning true keeps the connection open and stops MDNs for resubmitted messages.
        return false;
    }

    protected PSEId getPSEId(PartyId partyId) throws PartyManagerException {
        // The party found must be a HostedParty for this cast. An unknown id gives a null PSEId,
        // which finishUnpackaging passes on.
        HostedParty receiver = (HostedParty) PartyManagerFactory
                .getPartyManager().getPartyById(partyId);
        return receiver == null ? null : receiver.getPseId();
    }

    protected void checkForCemMessage(Message receivedMessage,
            EdiintMessage ediintMessage) {
        // Same checks and processing as handleCemMessage(), without reporting
        // whether the message was handled as a CEM message
        DocumentContent[] payloads = ediintMessage.getPayloads();

        // Look for CEM messages
        boolean isEdiintCemMessage =
            "application/ediint-cert-exchange+xml".equalsIgnoreCase(receivedMessage.getContentMimeType());
        boolean isMultiplePayloads = (payloads != null) && (payloads.length > 1);
        // Nothing is done for a rejected message, or for one with fewer than two payloads.
        if (receivedMessage.isRejected() || !isMultiplePayloads) {
            // Not a CEM message or a bad one
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Received AS2 message " + ediintMessage.getMessageId()
                    + " with " + payloads.length + " payloads and content-type "
                    + receivedMessage.getContentMimeType());
        }
        if (!isEdiintCemMessage) {
            // Not a CEM message: nothing to process
            return;
        }

        // Mainline body part is payloads[0]; the rest are handled as
        // certs-only body parts
        for (int bodypart = 1; bodypart < payloads.length
                && !receivedMessage.isRejected(); bodypart++) {
            // The loop stops as soon as one certs-only part rejects the message. Example: with
            // parts 1 and 2, a rejection at part 1 skips part 2.
            processCemCertsOnly(receivedMessage, payloads[bodypart]);
        }
    }

    protected boolean handleCemMessage(Message receivedMessage,
            EdiintMessage ediintMessage) {
        // Processes the certs-only body parts of a CEM message and reports
        // whether the message was handled as one
        DocumentContent[] payloads = ediintMessage.getPayloads();

        // Look for CEM messages
        boolean isEdiintCemMessage = isCEMMessage(receivedMessage);
        boolean isMultiplePayloads = (payloads != null) && (payloads.length > 1);
        // Returns false for a rejected message or a single payload, so finishUnpackaging then
        // returns its normal results.
        if (receivedMessage.isRejected() || !isMultiplePayloads) {
            // Not a CEM message or a bad one
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Received AS2 message " + ediintMessage.getMessageId()
                    + " with " + payloads.length + " payloads and content-type "
                    + receivedMessage.getContentMimeType());
        }
        if (!isEdiintCemMessage) {
            // Not a CEM message: nothing to handle
            return false;
        }

        // Process each body part, mainline body part is bodyparts[0]
        // Handle everything as a certs-only body part. That is where all the
        // certificates go. Let the other bodypart contents be handled as is (if
        // at all)
        for (int bodypart = 1; bodypart < payloads.length
                && !receivedMessage.isRejected(); bodypart++) {
            // Payload 0 is the CEM XML itself and is left as is. Later parts stop being processed
            // once the message is rejected.
            processCemCertsOnly(receivedMessage, payloads[bodypart]);
        }
        // Returns true even if a certs-only part rejected the message, so finishUnpackaging still
        // returns only the received message.
        return true;
    }

    // Certificates-Only bodypart processing
    protected void processCemCertsOnly(Message receivedMessage,
            DocumentContent certsOnly) {
        // Check the content type is supposed to have any certificates in it
        if (!(certsOnly instanceof CertificateContent)) {
            // is not application/pkcs7-mime; smime-type=certs-only
            logger
                    .warn("Ignoring CEM Request body part with content type <"
                            + certsOnly.getContentType()
                            + ">, expected a certs-only body part");
            // A part with the wrong content type is only logged; the message is not rejected.
            return;
        }

        // Check the content type has an id
        String contentId = certsOnly.getId();
        // A certs-only part without a Content-ID rejects the message, because the id keys the
        // metadata stored below.
        if (StringUtils.isBlank(contentId)) {
            String error = "CEM Request contains certs-only"
                    + " body part with no Content-ID";
            logger.error(error);
            receivedMessage.reject(
                    EventType.CertExchange_Request_Invalid,
                    new ExtendedEventContent("Message", error));
            return;
        }

        // Check the content id has certificates in it
        X509Certificate[] certs = ((CertificateContent) certsOnly)
                .getCertificates();
        // A part with a Content-ID but no certificates also rejects the message as invalid.
        if ((certs == null) || (certs.length == 0)) {
            String error = "CEM Request contains certs-only"
                    + " body part with no certificates";
            logger.error(error + ": Content-ID =" + contentId);
            receivedMessage.reject(EventType.CertExchange_Request_Invalid,
                    new ExtendedEventContent("Details").add(new ExtendedEventContent(
                            "Error", error).add(new ExtendedEventContent(
                            "Content-ID", contentId))));
            return;
        }

        try {
            // Add the certificates to the certificate store
            if (logger.isDebugEnabled()) {
                logger.debug("Adding " + certs.length
                        + " certificates from certs-only body part "
                        + contentId + " to certificate store");
            }
            CertificateStore certificateStore = Crossworks.getInstance()
                    .getCertificateStore();
            // All certificates of the part are added to the store together, as one certificate
            // path.
            List managedCertificates = certificateStore
                    .addCertificates(new X509CertificatePath(certs));

            // return the cert id of the sender cert of the certs-only content
           // the certificates-only body part is expected to only contain the sender certificate
            // (if present). If this is not the case, the below metadata might
            // not contain the sender cert id of all certificates-only body parts
            String certificateId = ((ManagedX509Certificate) managedCertificates.get(0)).getId().toString();
            // Example: Content-ID "part2" gives the metadata key ediint.cem.CertificateId.part2,
            // holding the id of the first managed certificate returned.
            receivedMessage.setMetadata(
                    "ediint.cem.CertificateId." + contentId,
                            certificateId);

            // Set missing friendly names from the certificate subject
            EntityManager dsm = PersistenceUtil.currentEntityManager();

            // Each certificate with a blank friendly name gets its subject's display name,
            // committed in its own transaction on the current entity manager.
            for (Object obj : managedCertificates) {
                ManagedX509Certificate cert = (ManagedX509Certificate) obj;
                if (StringUtils.isBlank(cert.getFriendlyName())) {
                    dsm.getTransaction().begin();
                    cert.setFriendlyName(cert.getCertificate().getSubject()
                            .getDisplayName());
                    dsm.getTransaction().commit();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Set friendly name of certificate "
                                + cert.getId() + " to "
                                + cert.getFriendlyName());
                    }
                }
            }

        } catch (RuntimeException e) {
            // Unchecked exceptions propagate unchanged. Only checked exceptions become a
            // CertExchange_Request_Failed rejection.
            throw e;
        } catch (Exception e) {
            String error = "Unable to store certificates from CEM Request"
                    + " certs-only body part";
            logger.error(error + ": Content-ID=" + contentId);
            receivedMessage.reject(EventType.CertExchange_Request_Failed,
                    new ExtendedEventContent("Details").add(
                            new ExtendedEventContent("Error", error).add(
                                    new ExtendedEventContent("Content-ID",
                                            contentId))));
            return;
        }
    }

    /**
     * Protocol type stamped on the created receipt state, chosen from the receipt request.
     */
    protected abstract String getMdnBusinessProtocolType(
            EdiintReceiptRequest ediintReceiptRequest);

    /**
     * Protocol version stamped on the created receipt state, chosen from the receipt request.
     */
    protected abstract String getMdnBusinessProtocolVersion(
            EdiintReceiptRequest ediintReceiptRequest);

    /**
     * Recorded on each unpackaged state. It is also passed to PeerNetwork when forwarding
     * unmatched MDNs.
     */
    protected abstract String getMessagingProtocolType();

    /**
     * Version recorded alongside the messaging protocol type on each unpackaged state.
     */
    protected abstract String getMessagingProtocolVersion();
}
