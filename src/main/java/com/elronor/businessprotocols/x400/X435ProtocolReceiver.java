/*
 * Maps the metadata of a received X.435 message onto the state objects the X.400 receiver base
 * class works with. buildUnpackagedState fills in the protocol, the message ID and the receipt
 * class the sender asked for. The two ack checks share one notification-level parser. The
 * remaining overrides answer lookup questions for the base class: which metadata key holds the
 * message ID, and which requested receipt classes mean receipts will come back.
 */
package com.elronor.businessprotocols.x400;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.tradingengine.transport.x400.X400Constants;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * State builders for received X.435 messages.
 */
public class X435ProtocolReceiver extends X400ProtocolReceiver {

    private static final String PROTOCOL_NAME = "X.435";

    private static final Logger logger = Logger.getLogger(X435ProtocolReceiver.class);

    /** {@inheritDoc} */
    protected UnpackagedMessageState buildUnpackagedState(Message receivedMessage,
                                                          boolean isAck) {
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(isAck);
        state.setMessagingProtocol("X435",
            "1.0");
        // The ID is derived from the received message by the inherited builder, unlike the receipt
        // state below, which gets a freshly generated one.
        state.setMessageId(buildX400MessageId(receivedMessage, isAck));

        String notificationSecurity = receivedMessage
            .getMetadata("X435.P35.NotificationSecurity");

        // Receipt settings are chosen only for business messages, never for acks, and only when
        // the notification-security metadata gives a positive number.
        if (!isAck && !StringUtils.isBlank(notificationSecurity)
            && StringUtil.stringToInt(notificationSecurity, 0) > 0) {
            String messageSecurity = receivedMessage
                .getMetadata("X435.P35.ReceptionSecurity");
            // A blank or non-positive reception security gives class 3; a positive one gives class
            // 4, which also needs signature info. For example, notification security "1" with
            // reception security "0" yields class 3.
            if (StringUtils.isBlank(messageSecurity)
                || StringUtil.stringToInt(messageSecurity, 0) <= 0) {
                state.setReceiptRequested(ReceiptType.X435_CLASS_3);
            } else {
                state.setReceiptRequested(ReceiptType.X435_CLASS_4);
                state.setSignatureInfo(null, X400Constants.X435_SIGNING_ALGORITHM);
            }
            // Class 3 and class 4 both record the X.435 signing algorithm as the receipt MIC
            // algorithm.
            state.setReceiptMicAlgorithm(X400Constants.X435_SIGNING_ALGORITHM);
        }

        return state;
    }

    /** {@inheritDoc} */
    protected UnpackagedMessageState buildUnpackagedReceiptState(Message receivedMessage) {
        UnpackagedMessageState state = new CreatedReceiptState();
        state.setMessagingProtocol("X435",
            "1.0");
        // The receipt gets a new generated X.400 ID rather than one copied from the message it
        // answers.
        state.setMessageId(X400ApiHelper.generateX400MessageID("X435"));
        return state;
    }

    /** {@inheritDoc} */
    protected String findMessageId(Message message, int x435MessageType) {
        String messageId = "";
        // Types 1 to 4 read the P1 content ID, and types 5 to 8 read the P35 EDIM identifier. Any
        // other type logs a warning and returns the empty string it started with.
        switch (x435MessageType) {
            case 1:
            case 2:
            case 3:
            case 4:
                messageId = message.getMetadata("X400.P1.ContentId");
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                messageId = message.getMetadata("X435.P35.EdimIdentifier");
                break;
            default:
                logger.warn("Unknown x435MessageType of '" + x435MessageType
                    + "' while looking up message ID ");
                break;
        }
        return messageId;

    }

    /** {@inheritDoc} */
    protected boolean isNegativeAckRequested(Message receivedMessage) {
        // Any non-zero level asks for negative acks, while only level 2 also asks for positive
        // ones. Level 1 therefore gives negative acks only.
        return parseX435ReplyRequested(receivedMessage) != 0;
    }

    /** {@inheritDoc} */
    protected boolean isPositiveAckRequested(Message receivedMessage) {
        return parseX435ReplyRequested(receivedMessage) == 2;
    }

    /** {@inheritDoc} */
    protected String getProtocolName() {
        return PROTOCOL_NAME;
    }

    /**
     * Reads the notification request level of the received message.
     * 
     * @param receivedMessage The message instance.
     * @return The requested notification level, or <code>0</code> if none was requested.
     */
    private int parseX435ReplyRequested(final Message receivedMessage) {
        String replyRequest = receivedMessage.getMetadata("X435.P35.NotificationRequest");

        // A missing or blank value means level 0. A non-blank, non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return StringUtils.isBlank(replyRequest) ? 0 : Integer.parseInt(replyRequest);
    }

    /** {@inheritDoc} */
    protected boolean areReceiptsExpected(PackagedMessageState origPackagedState) {
        ReceiptType receiptTypeRequested = origPackagedState.getReceiptRequested();
        // Only receipt classes 2, 3 and 4 expect receipts; every other type, including NONE,
        // returns false. The requested type must be non-null, because equals is called on it.
        return receiptTypeRequested.equals(ReceiptType.X435_CLASS_2)
            || receiptTypeRequested.equals(ReceiptType.X435_CLASS_3)
            || receiptTypeRequested.equals(ReceiptType.X435_CLASS_4);
    }

    /** {@inheritDoc} */
    protected boolean arePositiveDeliveryNotificationsExpected(PackagedMessageState origPackagedState) {
        // Returns false for every packaged state, whatever receipt or delivery options it carries.
        return false;
    }

}
