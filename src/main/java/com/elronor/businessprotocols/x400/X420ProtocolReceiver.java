/*
 * Supplies the X.420 rules for the receiver: states are tagged X420 1.0, acknowledgements are
 * matched by either the P1 content id or the P2 IPM identifier depending on the inbound type, and
 * ack requests come from the numeric X420.P2.NotificationRequest metadata.
 */
package com.elronor.businessprotocols.x400;

import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class X420ProtocolReceiver extends X400ProtocolReceiver
{
	private static final String PROTOCOL_NAME = "X.420";
	private static final Logger logger = Logger.getLogger(X420ProtocolReceiver.class);

	protected UnpackagedMessageState buildUnpackagedState(Message receivedMessage, boolean isAck)
	{
		UnpackagedMessageState state = UnpackagedMessageState.createInstance(isAck);
		state.setMessagingProtocol("X420", "1.0");
		// Inbound ids come from buildX400MessageId, so acks get the original id with an _ACK
		// suffix.
		state.setMessageId(buildX400MessageId(receivedMessage, isAck));
		return state;
	}

	protected UnpackagedMessageState buildUnpackagedReceiptState(Message receivedMessage)
	{
		UnpackagedMessageState state = new CreatedReceiptState();
		state.setMessagingProtocol("X420", "1.0");
		// Locally created receipts get a freshly generated X420 id instead.
		state.setMessageId(X400ApiHelper.generateX400MessageID("X420"));
		return state;
	}

	/**
	 * Types 1 to 4 match on the P1 content id, 5 and 6 on the P2 IPM identifier; any other type
	 * logs a warning and returns the empty string.
	 */
	protected String findMessageId(Message message, int x420MessageType)
	{
		String messageId = "";

		switch (x420MessageType) {
		case 1:
		case 2:
		case 3:
		case 4:
		{
			messageId = message.getMetadata("X400.P1.ContentId");
			break;
		}
		case 5:
		case 6:
		{
			messageId = message.getMetadata("X420.P2.IpmIdentifier");
			break;
		}
		default:
			logger.warn("Unknown x420MessageType of '" + x420MessageType + "' while looking up message ID ");
		}

		return messageId;
	}

	protected boolean isNegativeAckRequested(Message receivedMessage)
	{
		return parseX420ReplyRequested(receivedMessage) != 0;
	}

	protected boolean isPositiveAckRequested(Message receivedMessage)
	{
		return parseX420ReplyRequested(receivedMessage) == 2;
	}

	protected boolean areReceiptsExpected(PackagedMessageState origPackagedState)
	{
		// Receipts count as expected only for X420_RECEIPT_AND_NON_RECEIPT; a null receipt type
		// would throw NullPointerException here.
		return origPackagedState.getReceiptRequested().equals(ReceiptType.X420_RECEIPT_AND_NON_RECEIPT);
	}

	protected boolean arePositiveDeliveryNotificationsExpected(PackagedMessageState origPackagedState)
	{
		return origPackagedState.getDeliveryNoticeRequested().equals(ReceiptType.X400_DELIVERY_AND_NON_DELIVERY);
	}

	protected String getProtocolName()
	{
		return "X.420";
	}

	/**
	 * Example: value 1 requests only a negative ack, 2 requests both, and blank or missing counts
	 * as 0, meaning none; a non-numeric value throws NumberFormatException.
	 */
	private int parseX420ReplyRequested(Message receivedMessage) {
		String replyRequest = receivedMessage.getMetadata("X420.P2.NotificationRequest");
		return StringUtils.isBlank(replyRequest) ? 0 : Integer.parseInt(replyRequest);
	}
}
