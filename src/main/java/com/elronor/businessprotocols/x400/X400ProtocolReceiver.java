/*
 * Handles inbound X.400-family traffic: receive takes one message, separates acknowledgements from
 * business messages, and returns the input plus any acknowledgement it builds. Business messages
 * get an unpackaged state, receiver and sender parties resolved from routing-id metadata, a
 * duplicate check, and possibly a positive or negative acknowledgement from createAck.
 * Acknowledgements go through processAck, which matches them to the original outbound packaged
 * state, takes the token for the original's core id, copies routing data onto the ack, and then
 * dispatches on the inbound message type to record sent or delivered state on the original.
 * Subclasses supply protocol-specific ids, ack request parsing and receipt expectations.
 */
package com.elronor.businessprotocols.x400;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.ResubmittingMessageState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.UnpackagedReceiptState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.x400.X400Constants;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;
import com.elronor.util.VirtualData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class X400ProtocolReceiver extends AbstractProtocolReceiver
{
	private static final Logger logger = Logger.getLogger(X400ProtocolReceiver.class);

	/**
	 * Called for inbound business messages with isAck false and for matched acknowledgements with
	 * isAck true; the result becomes the message's unpackaged state, with the message's own
	 * content.
	 */
	protected abstract UnpackagedMessageState buildUnpackagedState(Message receivedMessage, boolean isAck);

	/**
	 * Builds the state for an outbound acknowledgement made by createAck; it receives the ack
	 * itself, whose content is an empty VirtualData.
	 */
	protected abstract UnpackagedMessageState buildUnpackagedReceiptState(Message receivedMessage);

	/**
	 * Maps an inbound acknowledgement to the message id of the outbound message it answers; the
	 * int is the parsed X400.InboundMessageType metadata, and the result is passed to
	 * findOriginalPackagedState.
	 */
	protected abstract String findMessageId(Message message, int x400MessageType);

	protected abstract String getProtocolName();

	/**
	 * Consulted only for duplicates, to decide whether a negative acknowledgement goes back.
	 */
	protected abstract boolean isNegativeAckRequested(Message receivedMessage);

	/**
	 * Consulted only for non-duplicates, to decide whether a positive acknowledgement goes back.
	 */
	protected abstract boolean isPositiveAckRequested(Message receivedMessage);

	/**
	 * Used by handleSentEvent and handlePositiveReceiptNotice; when this and the next check are
	 * both false, a sent event marks the original produced and delivered at once.
	 */
	protected abstract boolean areReceiptsExpected(PackagedMessageState origPackagedState);

	protected abstract boolean arePositiveDeliveryNotificationsExpected(PackagedMessageState origPackagedState);

	/**
	 * The returned array always starts with the received message; a second element appears only
	 * when an acknowledgement was built. Rejections are recorded on the message itself rather than
	 * thrown, apart from the null check.
	 */
	public Message[] receive(Message receivedMessage)
	{
		if (logger.isDebugEnabled())
			logger.debug("Receiving " + getProtocolName() + " message.");
		List results = new ArrayList();
		results.add(receivedMessage);
		// The list already holds the argument, but a null message is refused here before anything
		// dereferences it.
		if (receivedMessage == null)
			throw new IllegalArgumentException("Message parameter is not allowed to be null");
		boolean isAck = receivedMessage.isReceipt();

		// Read once and shared by party resolution and both ack decisions, so they agree on
		// whether an empty sender is acceptable.
		boolean isAllowAnonymous = X400ApiHelper.isAllowAnonymous(receivedMessage);
		if (isAck)
	        try {
	          processAck(receivedMessage, isAllowAnonymous);
	        }
	        catch (IllegalStateTransitionException e)
	        {
	          // An IllegalStateTransitionException from the state updates in processAck becomes an
	          // unmatched-response rejection of the ack instead of propagating.
	          logger.error("An ACK was received for a message that is not in the ProducedMessageState.", e);
	          receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse, new ExtendedEventContent("Error", e.getMessage()));
	        }
		else {
			receivedMessage.setUnpackagedState(buildUnpackagedState(receivedMessage, isAck), receivedMessage.getContent());
			setParties(receivedMessage, isAllowAnonymous);
			// The duplicate check runs even if setParties has already rejected the message.
			if (isDuplicate(receivedMessage, receivedMessage.getSenderRoutingId().getId()))
			{
				receivedMessage.reject(EventType.Messaging_Message_Duplicate_Message);
				// A duplicate gets a negative ack only if the subclass reports one was requested
				// and, when anonymous senders are allowed, a sender party id was actually
				// resolved.
				if ((isNegativeAckRequested(receivedMessage)) &&
						((!isAllowAnonymous) || (receivedMessage.getSenderPartyId() != null))) {
					results.add(createAck(receivedMessage, true));
				}
			}
			else
			{
				// Non-duplicates get a positive ack under the same sender condition.
				if ((isPositiveAckRequested(receivedMessage)) &&
						((!isAllowAnonymous) || (receivedMessage.getSenderPartyId() != null))) {
					results.add(createAck(receivedMessage, false));
				}
			}
		}
		return (Message[])results.toArray(new Message[results.size()]);
	}

	/**
	 * Example: an ack whose X400.ACK.OriginalMessageId is abc yields abc_ACK, so its id differs
	 * from the message it answers; a business message uses its P1 content id unchanged.
	 */
	protected String buildX400MessageId(Message receivedMessage, boolean isAck) {
		return (isAck) ? receivedMessage.getMetadata("X400.ACK.OriginalMessageId") + "_ACK" : receivedMessage.getMetadata("X400.P1.ContentId");
	}

	/**
	 * Builds an acknowledgement with the routing ids swapped, so the inbound receiver becomes the
	 * ack's sender, plus a back reference and the inbound message's current id, core id, UA RNID
	 * and consumption filename as metadata.
	 */
	private Message createAck(Message receivedMessage, boolean isNegative)
	{
		Message ackMessage = new Message(null);
		ackMessage.setType(2);
		ackMessage.setMetadata("SenderRoutingId", 
				receivedMessage.getReceiverRoutingId().getId());
		ackMessage.setMetadata("ReceiverRoutingId", 
				receivedMessage.getSenderRoutingId().getId());
		ackMessage.setRefToMessage(receivedMessage);
		ackMessage.setMetadata("X400.ACK.OriginalMessageId", 
				receivedMessage.getCurrentMessageId());
		ackMessage.setMetadata("X400.UserAgentRNID", 
				receivedMessage.getMetadata("X400.UserAgentRNID"));
		ackMessage.setMetadata("X400.ACK.OriginalMessageCoreId", 
				receivedMessage.getCoreId());
		ackMessage.setConsumptionFilename(
				receivedMessage.getConsumptionFilename());
		if (isNegative)
			ackMessage.setMetadata("X400.ACK.IsNegativeReceipt", "true");
		// The receipt state is built only after the identifying metadata above is on the ack.
		ackMessage.setUnpackagedState(buildUnpackagedReceiptState(ackMessage), new VirtualData());
		ackMessage.setMetadata("X435.P35.NotificationSecurity", 
				receivedMessage
				.getMetadata("X435.P35.NotificationSecurity"));

		// The flag goes on the inbound message, not on the ack.
		receivedMessage.setMetadata("X400.Receipt.Generated", 
				"true");
		return ackMessage;
	}

	/**
	 * Order matters: the original is located and its token taken before the ack gets state and
	 * parties, and a rejected original is left unchanged.
	 */
	private void processAck(Message receivedAck, boolean isAllowAnonymous) throws IllegalStateTransitionException
	{
		// A missing or non-numeric X400.InboundMessageType makes parseInt throw
		// NumberFormatException, which receive does not catch.
		int x400MessageType = Integer.parseInt(receivedAck.getMetadata("X400.InboundMessageType"));
		String originalMessageId = findMessageId(receivedAck, x400MessageType);
		PackagedMessageState origPackagedState = findOriginalPackagedState(originalMessageId);

		// With no original found, the ack is rejected and gets neither an unpackaged state nor
		// parties.
		if (origPackagedState == null) {
			handleUnmatchedAck(receivedAck, originalMessageId);
			return;
		}
		Message originalMessage = origPackagedState.getMessage();
		// For a resubmitted original, updates go to the resubmitted message, while id and receipt
		// checks still use the first packaged state.
		if (originalMessage.getCurrentState().getType().equals("Resubmitting"))
			originalMessage = ((ResubmittingMessageState)originalMessage.getState("Resubmitting")).getResubmittedMessage();
		// Takes the token for the original's core id within the current persistence transaction
		// before any of its state is touched.
		TokenManager.getInstance().getToken(originalMessage.getCoreId(), new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
		// The ack's routing ids are overwritten from the original with sender and receiver
		// swapped, so setParties resolves the original's sender as the ack's receiver.
		setOriginalMessageMetadataOnAck(receivedAck, originalMessage, origPackagedState);
		receivedAck.setUnpackagedState(buildUnpackagedState(receivedAck, true), receivedAck.getContent());
		setParties(receivedAck, isAllowAnonymous);
		// A rejected original gets no update; the ack keeps its unpackaged state and parties and
		// is returned without dispatch.
		if (originalMessage.isRejected()) {
			return;
		}
		// For X.435 class 3 or 4 receipt requests, the ack's UnpackagedReceipt state, if present,
		// gets null signature info with the X.435 signing algorithm.
		if (((origPackagedState.getReceiptRequested() == ReceiptType.X435_CLASS_4) || 
				(origPackagedState
						.getReceiptRequested() == ReceiptType.X435_CLASS_3)) && 
						(receivedAck
								.getState("UnpackagedReceipt") != null)) {
			((UnpackagedReceiptState)receivedAck
					.getState("UnpackagedReceipt")).setSignatureInfo(null, X400Constants.X435_SIGNING_ALGORITHM);
		}
		// Type 1 goes through handleSentEvent, 3 and 5 first check that the original asked for
		// that notice, 7 marks delivered positively, 4, 6 and 8 mark delivered negatively, and 2
		// or any other value only logs a warning, leaving the ack as it is.
		switch (x400MessageType) {
		case 1:
		{
			handleSentEvent(receivedAck, originalMessage, origPackagedState);
			break;
		}
		case 3:
		{
			handlePositiveDeliveryNotice(receivedAck, originalMessage, origPackagedState, originalMessageId);
			break;
		}
		case 4:
		case 6:
		case 8:
		{
			setOriginalMessageDelivered(receivedAck, originalMessage, false);
			break;
		}
		case 5:
		{
			handlePositiveReceiptNotice(receivedAck, originalMessage, origPackagedState, originalMessageId);
			break;
		}
		case 7:
		{
			handleForwardNotice(receivedAck, originalMessage);
			break;
		}
		case 2:
		default:
			logger.warn("Unexpected x400MessageType received, type: " + x400MessageType);
		}
	}

	/**
	 * Prefers an undelivered original with this id and falls back to any packaged state with it;
	 * null when neither matches.
	 */
	PackagedMessageState findOriginalPackagedState(String messageId)
	{
		PackagedMessageState packagedState = PackagedMessageState.findOriginalUndeliveredMessage(messageId);
		if (packagedState == null) {
			packagedState = PackagedMessageState.find(messageId);
		}
		return packagedState;
	}

	private void handleUnmatchedAck(Message receivedAck, String originalMessageId) {
		if (logger.isDebugEnabled()) {
			logger.debug("Rejecting ACK because message " + originalMessageId + " not found in runtime database");
		}
		receivedAck.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse, new ExtendedEventContent("Error", "No message found in runtime database corresponding to acknowledgement; originalMessageId=" + originalMessageId));
	}

	private void setOriginalMessageMetadataOnAck(Message receivedAck, Message originalMessage, PackagedMessageState origPackagedState)
	{
		receivedAck.setMetadata("SenderRoutingId", originalMessage.getReceiverRoutingId().getId());
		receivedAck.setMetadata("ReceiverRoutingId", originalMessage.getSenderRoutingId().getId());
		// Uses the first packaged state's id, which for a resubmitted original differs from the
		// message being updated.
		receivedAck.setMetadata("X400.ACK.OriginalMessageId", origPackagedState.getMessageId());
		receivedAck.setMetadata("X400.ACK.OriginalMessageCoreId", originalMessage.getCoreId());
	}
	/**
	 * Receiver is resolved before sender; each step may reject the message, but a rejection does
	 * not stop the other step.
	 */
	void setParties(Message receivedMessage, boolean isAllowAnonymous) {
		setReceiverPartyId(receivedMessage);
		setSenderPartyId(receivedMessage, isAllowAnonymous);
	}

	void setReceiverPartyId(Message receivedMessage) {
		String toId = receivedMessage.getMetadata("ReceiverRoutingId");
		// A blank receiver routing id rejects the message without any party lookup.
		if (StringUtils.isBlank(toId)) {
			receivedMessage
			.reject(
					EventType.Messaging_Message_UnexpectedProcessingError,
					new ExtendedEventContent(
							"Error",
					"The X400 recipient was missing "));
			return;
		}
		PartyManager partyManager = PartyManagerFactory.getPartyManager();
		Party party = null;
		try {
			// A PartyManagerException is only logged; party stays null and the message is rejected
			// below as an unknown receiver.
			party = partyManager.getPartyByRoutingId(toId);
		} catch (PartyManagerException e) {
			logger.warn("PartyManager error while parsing x400 receiver information", e);
		}
		if (party == null) {
			receivedMessage.reject(
					EventType.Messaging_Message_UnknownReceiver,
					new ExtendedEventContent("Error", "Unknown receiver: " + toId));
		} else if ((!party.isLocal()) && (!party.isSponsored())) {
			receivedMessage.reject(
					EventType.Messaging_Message_UnknownReceiver,
					new ExtendedEventContent("Error", "Party is not local: " + toId));
		} else {
			receivedMessage.setReceiverPartyId(party.getId());
		}
	}

	/**
	 * Three outcomes: a blank sender id rejects unless anonymous senders are allowed; a
	 * non-receipt on an exchange point whose sender rules parse the EDI sender, with anonymous
	 * allowed, has its sender routing id cleared and no party set; otherwise the party is looked
	 * up.
	 */
	void setSenderPartyId(Message receivedMessage, boolean isAllowAnonymous) {
		String fromId = receivedMessage.getMetadata("SenderRoutingId");
		if (StringUtil.isNullEmptyOrBlank(fromId)) {
			if (!isAllowAnonymous) {
				receivedMessage
				.reject(
						EventType.Messaging_Message_UnexpectedProcessingError,
						new ExtendedEventContent(
								"Error",
						"The X400 originator was missing "));
			}
			else
			{
				if (logger.isDebugEnabled()) {
					logger.debug("Received Message has anonymous sender");
				}
			}
		}
		else if ((!receivedMessage.isReceipt()) && (isExchangePointConfiguredToParseForEDISender(receivedMessage)) && (isAllowAnonymous)) {
			receivedMessage.setMetadata("SenderRoutingId", "");
			if (logger.isDebugEnabled())
				logger.debug("Received Message clearing sender routing ID");
		}
		else {
			setSenderPartyId(fromId, receivedMessage);
		}
	}

	/**
	 * True only when the consuming exchange point is enabled and not an integration point, and the
	 * action tree's SenderReceiver node has a child named by that exchange point's id whose sender
	 * node holds a ParseEdiAction with isParseSenderRoutingId set; any missing node gives false.
	 */
	private boolean isExchangePointConfiguredToParseForEDISender(Message receivedMessage)
	{
		boolean parseForEDISender = false;

		ExchangePoint ep = receivedMessage.getConsumptionExchangePoint();
		if ((!ep.isEnabled()) || (ep.isIntegration())) {
			return parseForEDISender;
		}
		ActionNode tree = ActionManager.getInstance().getActionTree();
		ActionNode addressNode = (ActionNode)tree.findFirstNode(
				"SenderReceiver");
		if (addressNode != null) {
			ActionNode transportNode = (ActionNode)addressNode.findFirstNode(ep
					.getIdAsString());
			if (transportNode != null) {
				ActionNode theSenderNode = (ActionNode)transportNode
						.findFirstNode("sender");
				if ((theSenderNode != null) && (theSenderNode
						.getActionCount() > 0)) {
					Action[] actions = theSenderNode.getActions();
					// Stops at the first qualifying action; ParseEdiActions that do not parse the
					// sender routing id are skipped.
					for (Action theAction : actions) {
						if ((theAction instanceof ParseEdiAction)) {
							ParseEdiAction parseEdiAction = (ParseEdiAction)theAction;
							if (parseEdiAction.isParseSenderRoutingId()) {
								parseForEDISender = true;
								break;
							}
						}
					}
				}
			}
		}
		return parseForEDISender;
	}

	/**
	 * Unlike the receiver lookup, any party found is accepted, whether local or not.
	 */
	private void setSenderPartyId(String fromId, Message receivedMessage) {
		PartyManager partyManager = PartyManagerFactory.getPartyManager();
		Party party = null;
		try {
			party = partyManager.getPartyByRoutingId(fromId);
		} catch (PartyManagerException e) {
			logger.warn("PartyManager error while parsing x400 sender information", e);
		}
		if (party == null) {
			receivedMessage.reject(
					EventType.Messaging_Message_UnknownSender,
					new ExtendedEventContent("Error", "Unknown sender: " + 
							fromId));
			logger
			.warn("X400 Message rejected - - party is null");
			return;
		}
		receivedMessage.setSenderPartyId(party.getId());
		if (logger.isDebugEnabled()) {
			logger
			.debug("Sender Party set in received Message.  Party: " + 
					party.getPartyName() + " Party Id: " + 
					party.getId().toString());
		}
	}

	/**
	 * Only an original still Producing is advanced, otherwise the ack is rejected. The ack itself
	 * is set ignored; a non-receipt original still expecting receipts or positive delivery notices
	 * becomes produced, and any other becomes produced and delivered at once.
	 */
	private void handleSentEvent(Message receivedAck, Message originalMessage, PackagedMessageState origPackagedState)
			throws IllegalStateTransitionException
			{
		if (!originalMessage.getCurrentStateType().equals("Producing")) {
			receivedAck.reject(
					"The sent event received was for an " + getProtocolName() + 
					" message that is already marked as sent.");
		} else {
			receivedAck.setIgnoredState("Sent event received for:" + originalMessage.toString());

			if ((!originalMessage.isReceipt()) &&
					((areReceiptsExpected(origPackagedState)) || (arePositiveDeliveryNotificationsExpected(origPackagedState))))
			{
				originalMessage.setProducedState();
			}
			else Message.setProducedAndDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered);
		}
			}

	/**
	 * A positive delivery notice counts only when the original requested one; otherwise the ack is
	 * rejected and the original left unchanged.
	 */
	private void handlePositiveDeliveryNotice(Message receivedAck, Message originalMessage, PackagedMessageState origPackagedState, String originalMessageId)
			throws IllegalStateTransitionException
			{
		if (!arePositiveDeliveryNotificationsExpected(origPackagedState)) {
			logger.warn("Rejecting DN because message with content ID: " + originalMessageId + " did not request a positive delivery notification");

			receivedAck.reject(EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error", "No positive delivery notification was requested."));


			return;
		}
		setOriginalMessageDelivered(receivedAck, originalMessage, true);
			}

	/**
	 * Same rule for receipt notices, checked against areReceiptsExpected.
	 */
	private void handlePositiveReceiptNotice(Message receivedAck, Message originalMessage, PackagedMessageState origPackagedState, String originalMessageId)
			throws IllegalStateTransitionException
			{
		if (!areReceiptsExpected(origPackagedState)) {
			logger.warn("Rejecting RN because message " + "with content ID: " + originalMessageId + " did not request " + "a receipt");

			receivedAck.reject(EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error", "No acknowledgment was requested."));


			return;
		}
		setOriginalMessageDelivered(receivedAck, originalMessage, true);
			}

	private void handleForwardNotice(Message receivedAck, Message originalMessage)
			throws IllegalStateTransitionException
			{
		setOriginalMessageDelivered(receivedAck, originalMessage, true);
			}

	/**
	 * Links the ack to the original and flags negative responses on the ack. An original still
	 * Producing is moved to produced and delivered in one call, any other only to delivered, each
	 * time with the ack and the response polarity.
	 */
	private void setOriginalMessageDelivered(Message receivedAck, Message originalMessage, boolean positiveResponse)
			throws IllegalStateTransitionException
			{
		receivedAck.setRefToMessage(originalMessage);
		if (!positiveResponse) {
			receivedAck.setMetadata("X400.ACK.IsNegativeReceipt", "true");
		}

		boolean isStillProducing = originalMessage.getCurrentState().isType("Producing");
		if (isStillProducing) {
			if (logger.isDebugEnabled()) {
				logger.debug("Detected a still producing message when setting the delivered state. Orig Message:" +

						originalMessage.toString());
			}
			Message.setProducedAndDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedAck, positiveResponse, true);
		}
		else {
			Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, receivedAck, positiveResponse, true);
		}
			}
}
