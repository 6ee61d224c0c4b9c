package com.elronor.businessprotocols.oftp2;

import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.dalrolia.cmsmsg.exception.CmsMessageSecurityException;
import com.dalrolia.cmsmsg.exception.CmsMessageSignatureVerificationException;
import com.dalrolia.cmsmsg.exception.CmsMessageVerificationCertificateValidationException;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RecordFileMetadataHelper;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * OFTP2 specific handling during message receiving. This object should extend {@link AbstractProtocolReceiver} to perform common handling
 * and place OFTP2 specific handling here.
 * 
 */
public abstract class OftpProtocolReceiver extends AbstractProtocolReceiver {
	// A logger for logging lifecycle status, messages, and errors
	private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.oftp.OftpProtocolReceiver");


    /**
    * Handles setting the To and From parties.
    * @param receivedMessage
    */
    protected void setParties(Message receivedMessage) {
        // Both lookups always run. A rejection by the receiver check does not stop the sender
        // lookup, so one message can be rejected twice.
        setReceiverPartyId(receivedMessage);
        setSenderPartyId(receivedMessage);
    }

    protected void setReceiverPartyId(Message receivedMessage) {
        RoutingId toId = receivedMessage.getReceiverRoutingId();

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = null;

        try {
            // A lookup failure is treated the same as an unknown routing id and is reported as an
            // unknown receiver.
            party = partyManager.getPartyByRoutingId(toId);
        } catch (PartyManagerException e) {
            // this is handled below if party is null
        }

        if (party == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error"
                    , "Unknown receiver: " + toId));
            return;

        } else if (!party.isLocal() && !party.isSponsored()) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error"
                    , "Party is not local: " + toId));
            return;
        }

        receivedMessage.setReceiverPartyId(party.getId());
    }

    /**
	 * Sets the senderId.
	 * 
	 * @param receivedMessage
	 *            the message.
	 */
    protected void setSenderPartyId(Message receivedMessage) {
        RoutingId fromId = receivedMessage.getSenderRoutingId();

        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        Party party = null;

        try {
            party = partyManager.getPartyByRoutingId(fromId);
        } catch (PartyManagerException e) {
            // this is handled below if party is null
        }

        // Unlike the receiver, the sender only has to be known. There is no locality check.
        if (party == null) {
            receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error"
                    , "Unknown sender: " + fromId));
            return;
        }

        receivedMessage.setSenderPartyId(party.getId());
    }

    /**
     * Utility method to pad a string to a certain size, adding spaces to the right.
     * @param value The initial value.
     * @param size The final size
     * @return The resulting String. If size is less than the value's actual length, the value is just returned unchanged.
     */
    protected static String spacePadRight(String value, int size) {
        // The value must not be null, because length() is called first. A value longer than size
        // is returned untruncated.
        if(value.length() == size) {
            return value;
        }

        // A whitespace-only value is dropped and replaced with spaces, so "  " with size 5 becomes
        // five spaces. "AB" with size 5 becomes "AB   ".
        StringBuilder paddedText = StringUtils.isBlank(value) ? new StringBuilder(size) : new StringBuilder(value);
        if (paddedText.length() < size) {
            int remainingSpace = size - paddedText.length();

            for (int i = 0; i < remainingSpace; i++) {
                paddedText.append(' ');
            }
        }

        return paddedText.toString();
    }

    /**
     * Handles OFTP specific processing of a received message.
     *
     * @param receivedMessage the message.
     * @param oftp2Message the oftp2Message.
     * @return the acknowledgment message
     * @throws IOException if an exception occurs,
     */
    protected Message processRequest(Message receivedMessage, Oftp2Message oftp2Message)
    throws IOException {
        checkVerificationCertificate(receivedMessage);
        // The false flag asks the subclass for an unsigned receipt.
        return createMdn(receivedMessage, oftp2Message, false);
    }

    protected abstract Message createMdn(Message receivedMessage, Oftp2Message packageMessage, boolean generateSignedReceipt)
            throws IOException;

    /**
     * Creates and returns a new Oftp2Message. Also sets the message metadata and content stream in the Oftp2Message packaging object.
     * @param receivedMessage the message.
     * @param contentSource the message content source.
     * @throws CmsMessageGeneralException if an unanticipated internal message processing error occurs.
     */
    protected Oftp2Message beginUnpackage(Message receivedMessage, InputStream contentSource) throws CmsMessageGeneralException {
        Oftp2Message oftp2Message = new Oftp2Message();
        oftp2Message.setMetadataEventContent(receivedMessage);
        oftp2Message.setMessageSource(contentSource);
        return oftp2Message;
    }

    /**
     * OFTP2 specific processing of a received message. Calls unpackage, and then sets the state of the provided message.
     *
     * @param message
     *            the received Message object.
     * @param oftp2Message
     *            the oftpMessage.
     * @param pseId
     *            the PSE id used for unpackaging.
     * @throws CmsMessageSignatureVerificationException
     *             if the signature cannot be verified.
     * @throws CmsMessageSecurityException
     *             if an error occurs processing the digital signature
     * @throws CmsMessageGeneralException
     *             if an unanticipated internal message processing error occurs.
     * @throws CmsMessageVerificationCertificateValidationException
     *             if a certificate validation error occurs
     * @throws IOException
     *             if an I/O error occurred while processing the message on disk.
     */
    protected void finishUnpackaging(Message message, Oftp2Message oftp2Message, PSEId pseId)
    throws CmsMessageSignatureVerificationException, CmsMessageSecurityException, CmsMessageGeneralException,
    CmsMessageVerificationCertificateValidationException, IOException {
        try {
            // The digest algorithm is set before unpackage runs, so it is in place for that call.
            oftp2Message.setDigestAlgorithm(getDigestAlgorithm(message));
            oftp2Message.unpackage(pseId, isSigned(message), isCompressed(message), isEncrypted(message),
                    isCanonicalization(message));
        } finally {
            // Handle a receipt
            boolean isReceipt = Boolean.valueOf(message.getMetadata("oftp.IsMDN"));
            // This block runs even when unpackage throws, so the message type, unpackaged state,
            // payload count and duplicate check are always recorded before the exception
            // propagates. A missing "oftp.IsMDN" value reads as false, giving type 1; a receipt
            // gets type 2.
            message.setType(isReceipt ? 2 : 1);

            // Set the protocol unpackaged state and the stream
            message.setUnpackagedState(buildUnpackagedState(oftp2Message, message, isReceipt), 
            		oftp2Message.getPayload() != null ? oftp2Message.getPayload().getVirtualData() : null);
            //Set PayloadCount
            int numOfPayloads = 0;
            // A message carries at most one payload, so the count is always 0 or 1.
            if(oftp2Message.getPayload() != null) {
            	numOfPayloads = 1;
            }
            message.setMetadata("PayloadCount", Integer.toString(numOfPayloads));

            // The return value is not used. The duplicate flag is read back from
            // message.isDuplicate() below.
            isDuplicate(message);

            // Only non-receipt duplicates are rejected and answered with a DUPLICATE_FILE negative
            // MDN. Duplicate receipts pass through.
            if (!message.isReceipt() && message.isDuplicate()) {
                message.reject(EventType.Messaging_Message_Duplicate_Message);
                createNegativeMdn(message, oftp2Message, Oftp2ErrorCodes.DUPLICATE_FILE.getValue(), "Duplicate File");
            }
        }
    }

    protected abstract UnpackagedMessageState buildUnpackagedState(Oftp2Message oftp2Message, 
    		Message receivedMessage, boolean isReceipt);

    protected abstract void createNegativeMdn(Message receivedMessage, Oftp2Message oftp2Message, int errorCode, String errorMessage);

    /**
     * Processes an incoming MDN.
     *
     * @param mdn the mdn.
     * @param oftp2Message the oftpMessage.
     * @throws IllegalStateTransitionException for illegal state transition.
     */
    protected void processMdn(Message mdn
                            , Oftp2Message oftp2Message) throws IllegalStateTransitionException {

        String originalMessageId = OftpMessageIdBuilder.buildMessageIdForLookup(mdn);

        PackagedMessageState state = findOriginalMessage(originalMessageId);

        if (state == null) {
            handleUnmatchedMdn(mdn, originalMessageId);
            return;
        }

        Message originalMessage = state.getMessage();

        // An MDN for a rejected original is dropped without being rejected and without any state
        // change.
        if (originalMessage.isRejected()) {
            return;
        }

        // The MDN is linked to its original before the receipt checks below, so an MDN rejected by
        // those checks still carries the reference.
        mdn.setContentMimeType("application/octet-stream");
        mdn.setMetadata("oftp.mdn.OriginalMessageId", state.getMessageId());
        mdn.setMetadata("oftp.mdn.OriginalMessageCoreId", originalMessage.getCoreId());
        mdn.setRefToMessage(originalMessage);

        // Verify that the original message requested an mdn
        if (!state.isReceiptRequested()) {
            logger.warn("Rejecting MDN because message " + originalMessageId + " did not request a receipt");
            mdn.reject(EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error"
            , "No acknowledgment was requested."));
            return;
        }

        // Ensure that the MDN is appropriately signed.
        if (ReceiptType.SIGNED.equals(state.getReceiptRequested()) && !isSigned(mdn)) {
            // A signed request rejects unsigned MDNs. An unsigned request accepts either.
            logger.warn("Rejecting unsigned MDN because message " + originalMessageId + " requested a signed receipt");
            mdn.reject(EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error"
            , "Requested signed acknowledgement but received unsigned acknowledgement"));
            return;
        }

        // A second MDN for an already delivered message is flagged and announced, but processing
        // continues and the delivered state is set again.
        if (originalMessage.getCurrentStateType().equals("Delivered")) {
            logger.warn("Duplicate MDN received for message: " + state.getMessageId());
            mdn.setDuplicate(true);

            Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, mdn);
        }

        // The checks short-circuit: a negative receipt skips the certificate and MIC checks, and a
        // failed certificate check skips the MIC check. The original is marked delivered either
        // way; this result only says whether delivery succeeded.
        Message.setDeliveredState(originalMessage.getIdentity(),
                                  originalMessage.getCoreId(),
                                  EventType.Messaging_Message_PayloadDelivered,
                                  mdn, checkPositiveReceipt(mdn)
                                        && checkVerificationCertificate(mdn)
                                        && checkMic(oftp2Message, mdn, state),
                                  true);
    }

    protected boolean checkPositiveReceipt(Message message) {
        // A missing "oftp2.mdn.NegativeReceipt" value counts as a positive receipt.
        return !Boolean.valueOf(message.getMetadata("oftp2.mdn.NegativeReceipt"));
    }

    protected abstract boolean checkMic(Oftp2Message packageMessage, Message mdn, PackagedMessageState state);

    /**
     * Looks up the original undelivered message first, falling back to any message with the given id.
     */
    protected PackagedMessageState findOriginalMessage(String originalMessageId) {
        // An undelivered original is preferred, so a resend sharing the id matches the pending
        // copy before an already delivered one.
        PackagedMessageState state = PackagedMessageState.findOriginalUndeliveredMessage(originalMessageId);
        return state != null ? state : PackagedMessageState.find(originalMessageId);
    }

    protected void handleUnmatchedMdn(Message mdn, String originalMessageId) {
        logger.debug("Rejecting MDN because message " + originalMessageId + " not found in runtime database");
        mdn.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse
                 , new ExtendedEventContent("Error", "No message found in runtime database corresponding to MDN; "
                                                   + "originalMessageId=" + originalMessageId));
    }

    protected boolean shouldCreateMdn(Message receivedMessage) {
        // check the ExchangePoint for the backend generate MDN flag
        ExchangePoint consumedEp = receivedMessage.getConsumptionExchangePoint();
        boolean allowMdn = true;
        // Only an OFTP server exchange point can turn MDN creation off, through its
        // backend-receipt flag. With no exchange point, or any other kind, MDNs are created.
        if (consumedEp != null && consumedEp instanceof OftpServerExchangePoint) {
            allowMdn = !(((OftpServerExchangePoint) consumedEp).isBackendGenerateReceipt());
        }
        return allowMdn;
        
    }

    protected abstract String getMessagingProtocolType();

    protected abstract String getMessagingProtocolVersion();

    protected abstract AlgorithmIdentifier getDigestAlgorithm(Message message);

    protected abstract boolean isCompressed(Message message);

    protected abstract boolean isSigned(Message message);

    protected abstract boolean isEncrypted(Message message);
    
    protected boolean isCanonicalization(Message message) {
        RecordFileAccess.RecordFormat format = RecordFileMetadataHelper.getRecordFormat(message, true); 
        char fileFormat = OftpUtil.convertFromRecordFormat(format);

        // Canonicalization applies only to the record format that maps to 'T'. The sender uses the
        // same rule.
        return fileFormat == 'T'	;
    }
}
