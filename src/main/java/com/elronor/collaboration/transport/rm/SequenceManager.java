package com.elronor.collaboration.transport.rm;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.apache.sandesha2.util.Range;
import org.apache.sandesha2.util.RangeString;

public class SequenceManager
{
	private static final Logger	logger	= Logger.getLogger(SequenceManager.class.getName());

	/**
	 * Used to know if the {@link Message} is an application message
	 * carrying reliable sequence metadata.
	 * 
	 * @param message
	 */
	public static boolean isRMEnabledAppMessage(Message message)
	{
		// reliable messaging protocol messages are not application messages
		if (message.getType() == 4)
		{
			return false;
		}
		// Either the sequence key or the sequence id is enough to mark an application message as
		// reliable.
		if (message.getMetadata("rm.sequence.key") == null
			&& message.getMetadata("rm.sequence.id") == null)
		{
			return false;
		}
		return true;
	}
	/**
	 * Register <code>message</code> as an outbound message in a sequence.
	 * Also creates the sequence if needed, provided WSRM is enabled in the
	 * Message Security configuration. The message is put in a
	 * {@link WaitingProcessingState} if it cannot be processed now.
	 * 
	 * @param message
	 * @throws Exception
	 *             if : message sequence configuration is incorrect; message is
	 *             duplicated; sequence is closed or terminated
	 */
	public static void registerMessage(Message message) throws Exception
	{
		// Protocol messages are never registered as sequence members.
		if (message.getType() == 4)
		{
			return;
		}
		String sequenceKey = message.getMetadata("rm.sequence.key");
		if (sequenceKey == null)
		{
			throw new Exception(
				"Missing sequence key for reliable message "
					+ message.getCoreId());
		}
		String msgNumMetadata = message.getMetadata("rm.sequence.message.number");
		if (msgNumMetadata == null)
		{
			throw new Exception(
				"Missing message number for reliable message "
					+ message.getCoreId());
		}
		// lock on the sequence key
		TokenManager.getInstance().getToken(
			sequenceKey,
			new KodoTransactionHandle(
				PersistenceUtil.currentEntityManager()));
		// The lookup runs only after the token on the sequence key is held in the current
		// transaction, so two messages with the same key cannot both find no sequence and each
		// create one.
		OutboundSequence sequence = getOutboundSequenceByKey(sequenceKey);
		if (sequence == null)
		{
			// register new Sequence, only if RM is enabled in security
			MessageSecurity ms = message.getBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
			// Without webservices security that enables RM, the message is left unregistered and
			// no sequence is created.
			if (!(ms instanceof WebservicesMessageSecurity) ||
				!((WebservicesMessageSecurity) ms).isEnableRM())
			{
				logger.info("WSRM not enabled. Message with codeId " + message.getCoreId() + " will not be sent through RM");
				return;
			}

			// A new sequence is empty, so the duplicate and number checks are skipped. The create
			// sequence request is recorded as its type 1 message before the application message is
			// added as type 3.
			sequence = new OutboundSequence(sequenceKey);
			sequence.persist();
			Message createSeqMsg = createAndScheduleCreateSequenceRequest(message);
			new SequenceMessage(
				sequence,
				createSeqMsg,
				null,
				SequenceMessage.CREATE_SEQUENCE).persist();
		}
		else
		{
			if (sequence.isClosed()
				|| (sequence.isTerminated()))
			{
				throw new Exception("Sequence is closed/terminated");
			}
			// message already registered in this sequence
			if (getSequenceMessage(sequence, message, SequenceMessage.APPLICATION) != null)
			{
				// Re-registering a message already in the sequence only re-checks whether it must
				// wait. Counters are not updated again and no duplicate error is raised.
				if (!canProcessNow(sequence, message))
				{
					message.transitionState(new WaitingProcessingState());
				}
				return;
			}

			// This runs after the same-message check, so only a different message with an already
			// used number counts as a duplicate.
			if (checkForDuplicateNewMessage(sequence, message) != null)
			{
				throw new Exception(
					"Duplicate sequence application message with number "
						+ message
							.getMetadata("rm.sequence.message.number")
						+ " for sequence "
						+ sequenceKey);
			}

			checkMessageNumberValidity(sequence, message);
		}
		long msgNum = Long.parseLong(msgNumMetadata);
		boolean isLastMsg = false;
		if (message.getMetadata("rm.sequence.message.last") != null)
		{
			isLastMsg = Boolean.parseBoolean(message.getMetadata("rm.sequence.message.last"));
		}
		// Records this number even when it is below earlier ones. The highest number is tracked
		// separately below and only grows.
		sequence.setLastOutMessage(msgNum);
		if (isLastMsg)
		{
			sequence.setLastMessageNum(msgNum);
		}

		if (sequence.getHighestOutMessageNumber() < msgNum)
		{
			sequence.setHighestOutMessageNumber(msgNum);
		}

		SequenceMessage sequenceMessage =
			new SequenceMessage(
				sequence,
				message,
				null,
				SequenceMessage.APPLICATION);
		sequenceMessage.persist();

		if (!canProcessNow(sequence, message))
		{
			message.transitionState(new WaitingProcessingState());
		}

	}

	/**
	 * Creates a create sequence request for the sequence of
	 * <code>message</code> and schedules its processing.
	 * 
	 * @param message
	 * @return the created create sequence request
	 */
	private static Message createAndScheduleCreateSequenceRequest(Message message)
	{
		// Type 4 marks a protocol message. registerMessage and isRMEnabledAppMessage ignore type
		// 4, so this request is never registered as an application message.
		Message createSeqMessage = new Message(null);
		createSeqMessage.setType(4);
		createSeqMessage.setSenderRoutingId(message.getSenderRoutingId());
		createSeqMessage.setReceiverRoutingId(message.getReceiverRoutingId());
		createSeqMessage
			.setConsumptionExchangePoint(message.getConsumptionExchangePoint());
		
		createSeqMessage.setMetadata("rm.sequence.key", message.getMetadata("rm.sequence.key"));
		createSeqMessage.setMetadata("rm.sequence.message.type", Integer.toString(SequenceMessage.CREATE_SEQUENCE));
		
		createSeqMessage.transitionState(new ProtocolMsgCreatedState());
		createSeqMessage.persist();
		MessageHandlerJob job = new MessageHandlerJob(createSeqMessage);
		job.setNextState(new ExecuteActionTreeState());
		job.schedule();
		return createSeqMessage;
	}

	public static boolean canProcessNow(
		OutboundSequence sequence,
		Message message)
	{
		// Status 1 lets every message through. Status 3 lets through only numbers sent but not yet
		// acknowledged. Any other status, including 2 while an ack request is outstanding, makes
		// the message wait.
		if (sequence.getStatus() == OutboundSequence.IN_PROCESS)
		{
			return true;
		}
		if ((sequence.getStatus() == OutboundSequence.RESENDING_UNACKED_MESSAGES)
			&& (isResendingMessage(sequence, message)))
		{
			return true;
		}
		return false;
	}

	public static void handleRejectedMessage(Message message)
	{
		String msgType =
			message.getMetadata("rm.sequence.message.type");
		String sequenceKey = message.getMetadata("rm.sequence.key");
		if (sequenceKey == null)
		{
			return;
		}
		TokenManager.getInstance().getToken(
			sequenceKey,
			new KodoTransactionHandle(
				PersistenceUtil.currentEntityManager()));
		OutboundSequence sequence = getOutboundSequenceByKey(sequenceKey);

		if (sequence == null)
		{
			return;
		}
		// A message without type metadata is handled as an application message (type 3).
		int type = (msgType == null) ? SequenceMessage.APPLICATION : Integer.parseInt(msgType);
		if (type == SequenceMessage.CREATE_SEQUENCE)
		{
			logger.error("CREATE_SEQ has failed. Rejecting pending messages");
			if (!sequence.isClosed())
			{
				sequence.setClosed(true);
			}
			ReliableMessagingJob job =
				new ReliableMessagingJob(sequence, false);
			job.schedule();

		}
		else if (type == SequenceMessage.APPLICATION)
		{
			// The sequence is closed only when the rejected message is registered in it as an
			// application message.
			if (getSequenceMessage(sequence, message, type)
				== null)
			{
				return;
			}
			logger.error("App msg rejected... closing sequence");
			if (!sequence.isClosed())
			{
				sequence.setClosed(true);
			}
			ReliableMessagingJob job =
				new ReliableMessagingJob(sequence, false);
			job.schedule();
		}
	}

	/**
	 * Adds the number of a produced sequence application message to the
	 * server completed messages and schedules an ack request when needed.
	 * 
	 * @param message
	 */
	public static void handleProducedMessage(Message message)
	{
		String msgType =
			message.getMetadata("rm.sequence.message.type");
		String sequenceKey = message.getMetadata("rm.sequence.key");
		if (sequenceKey == null)
		{
			return;
		}
		int type =
			(msgType == null) ? SequenceMessage.APPLICATION : Integer.parseInt(msgType);
		if (type == SequenceMessage.APPLICATION)
		{
			TokenManager.getInstance().getToken(
			sequenceKey,
			new KodoTransactionHandle(
				PersistenceUtil.currentEntityManager()));
			OutboundSequence sequence = getOutboundSequenceByKey(sequenceKey);
			if (sequence == null)
			{
				return;
			}
			// Parsed as an int here, unlike elsewhere, so a number beyond the int range throws
			// NumberFormatException.
			int msgNum = Integer.parseInt(message.getMetadata("rm.sequence.message.number"));
			String isLastMsgMetadata =
				message.getMetadata("rm.sequence.message.last");
			boolean isLastMsg =
				(isLastMsgMetadata == null)
					? false
					: Boolean.parseBoolean(isLastMsgMetadata);
			// add message number to the serverCompleted Messages
			RangeString serverCompletedRanges =
				new RangeString(sequence.getServerCompletedMessages());
			serverCompletedRanges.addRange(new Range(msgNum));

			if (isLastMsg)
			{
				sequence.setLastMessageNum(msgNum);
			}
			sequence.setServerCompletedMessages(serverCompletedRanges
				.toString());
			if (sequence.getHighestOutMessageNumber() < msgNum)
			{
				sequence.setHighestOutMessageNumber(msgNum);
			}
			RangeString clientCompleteRanges =
				new RangeString(sequence.getClientCompletedMessages());
			long lastMsgNum = sequence.getLastMessageNum();
			// A last number of 0 means no last message is known yet, so neither range can be
			// complete. For example, with last 5 and server completed 1 to 5, the server range is
			// complete.
			boolean serverRangeComplete =
				(lastMsgNum != 0)
					&& serverCompletedRanges.isRangeCompleted(new Range(1L, lastMsgNum));
			boolean clientAckedRangeComplete =
				(lastMsgNum != 0)
					&& clientCompleteRanges.isRangeCompleted(new Range(
						1L,
						lastMsgNum));
			// The default is 10. With 12 numbers completed and 2 acknowledged, 12 - 2 >= 10 asks
			// for an ack even though the last message is not known.
			int interval =
				SystemProperties.getValueAsInteger(
					"wsrm.acksRequest.interval",
					Integer.parseInt("10"));
			boolean shouldAskForAck;
			if (clientAckedRangeComplete)
			{
				shouldAskForAck = false;
			}
			else
			{
				shouldAskForAck =
					(serverCompletedRanges
						.getContainedElementsAsNumbersList().size()
						- clientCompleteRanges
							.getContainedElementsAsNumbersList().size()
						>= interval);
			}
			// While resending, this only counts resends of awaited numbers. Once every awaited
			// number has been resent, one ack request is sent and the status moves to 2.
			if (sequence.getStatus() == OutboundSequence.RESENDING_UNACKED_MESSAGES)
			{
				RangeString waitingAckRange =
					new RangeString(sequence.getWaitingAckForMessages());
				// A number that is not awaited is still recorded as completed above, but it does
				// not count as a resend.
				if (!waitingAckRange.isMessageNumberInRanges(msgNum))
				{
					return;
				}
				RangeString resentMessages =
					new RangeString(
						sequence.getResentMessages() != null
							? sequence.getResentMessages()
							: "");

				resentMessages.addRange(new Range(msgNum));
				// all awaited messages have been resent
				if (waitingAckRange.toString().equals(
					resentMessages.toString()))
				{
					sequence.setResentMessages(null);
					sequence.setStatus(OutboundSequence.WAITING_ACK);
					createAndScheduleAckRequest(message, sequence);
				}
				else
				{
					sequence.setResentMessages(resentMessages.toString());
				}
			}
			else
			{
				// Status 2 means an ack request is already outstanding, so no second one is
				// scheduled.
				if (sequence.getStatus() == OutboundSequence.WAITING_ACK)
				{
					return;
				}
				if ((serverRangeComplete && !clientAckedRangeComplete)
					|| shouldAskForAck)
				{
					// Awaited acks are the completed numbers not yet acknowledged. For example,
					// completed 1 to 4 with 1 and 2 acknowledged gives 3 and 4.
					List<Long> completedList =
						serverCompletedRanges
							.getContainedElementsAsNumbersList();
					List<Long> ackedList =
						clientCompleteRanges
							.getContainedElementsAsNumbersList();
					RangeString expectedAcks = new RangeString();
					completedList.removeAll(ackedList);
					for (Long longToAck : completedList)
					{
						expectedAcks.addRange(new Range(longToAck.longValue()));
					}
					sequence.setWaitingAckForMessages(expectedAcks.toString());
					sequence.setStatus(OutboundSequence.WAITING_ACK);
					createAndScheduleAckRequest(message, sequence);
				}
			}
		}
	}

	/**
	 * Builds an ack request (sequence message type 8) with the sequence key and id. It records it
	 * in the sequence and schedules it through the action tree.
	 */
	private static void createAndScheduleAckRequest(
		Message message,
		OutboundSequence sequence)
	{
		Message sequenceMessage = new Message(null);
		sequenceMessage.setType(4);
		sequenceMessage.setSenderRoutingId(message.getSenderRoutingId());
		sequenceMessage.setReceiverRoutingId(message.getReceiverRoutingId());
		sequenceMessage
			.setConsumptionExchangePoint(message.getConsumptionExchangePoint());
		sequenceMessage.setMetadata("rm.sequence.key", sequence.getSequenceKey());
		sequenceMessage.setMetadata("rm.sequence.id", sequence.getSequenceId());
		sequenceMessage.setMetadata("rm.sequence.message.type", Integer.toString(SequenceMessage.ACK_REQUEST));
		sequenceMessage.transitionState(new ProtocolMsgCreatedState());
		sequenceMessage.persist();
		new SequenceMessage(
			sequence,
			sequenceMessage,
			null,
			SequenceMessage.ACK_REQUEST).persist();
		MessageHandlerJob job = new MessageHandlerJob(sequenceMessage);
		job.setNextState(new ExecuteActionTreeState());
		job.schedule();
	}

	/**
	 * Checks for duplicate new message: a sequence message of the same
	 * sequence with the same message number.
	 * 
	 * @param sequence
	 * @param message
	 * @return <code>null</code> if new message is not a dup, the existing
	 *         SequenceMessage if new message is dup
	 */
	private static SequenceMessage checkForDuplicateNewMessage(
		RMSequence sequence,
		Message message)
	{
		// Numbers are compared as metadata strings, so "5" and "05" are not treated as duplicates.
		LegacyQuery<SequenceMessage> query =
			PersistenceUtil.createLegacyQuery(
				PersistenceUtil.currentEntityManager(), SequenceMessage.class);
		query.appendEQ("sequence", sequence);
		query.appendAnd();
		query.appendBeginBlock();
		query.appendCollectionContainsVariable(
			"message.customData",
			Message.CustomData.class,
			"metadata");
		query.appendAnd();
		query.appendEQ("metadata.name", "rm.sequence.message.number");
		query.appendAnd();
		query
			.appendEQ(
				"metadata.value",
				message.getMetadata("rm.sequence.message.number"));
		query.appendEndBlock();
		return query.findFirst();
	}

	/**
	 * Checks the message number and last flag of <code>message</code>
	 * against the sequence.
	 * 
	 * @param sequence
	 * @param message
	 * @throws Exception
	 *             if the sequence already has a last message while this one
	 *             is flagged last, if the number exceeds the last message
	 *             number, or if a last message has a number lower than the
	 *             highest registered one
	 */
	private static void checkMessageNumberValidity(
		OutboundSequence sequence,
		Message message)
		throws Exception
	{
		long msgNum =
			Long.parseLong(message.getMetadata("rm.sequence.message.number"));
		// A missing last flag parses as false.
		boolean hasLastFlag =
			Boolean.parseBoolean(
				message.getMetadata("rm.sequence.message.last"));
		long highestRegistered = sequence.getHighestOutMessageNumber();
		long lastMsgNum = sequence.getLastMessageNum();
		// With last set to 5: a second message flagged last is rejected, and number 6 is rejected.
		// With no last set and highest 7, a message 4 flagged last is rejected.
		if (lastMsgNum > 0 && hasLastFlag)
		{
			throw new Exception(
				"Sequence "
					+ sequence.getSequenceKey()
					+ " already has a last message defined : "
					+ lastMsgNum
					+ "; received : "
					+ msgNum);
		}
		if (lastMsgNum > 0 && msgNum > lastMsgNum)
		{
			throw new Exception(
				"Message overflow for Sequence "
					+ sequence.getSequenceKey()
					+ "; received : "
					+ msgNum
					+ " when last is "
					+ lastMsgNum);
		}
		if (lastMsgNum == 0 && hasLastFlag)
		{
			if (msgNum < highestRegistered)
			{
				throw new Exception(
					"Invalid message for Sequence "
						+ sequence.getSequenceKey()
						+ "; received : "
						+ msgNum
						+ " as last when highest received is "
						+ highestRegistered);
			}
		}
	}

	/**
	 * @param sequence
	 * @param message
	 * @return <code>true</code> if the message number was completed but not
	 * 			yet acknowledged by the client, <code>false</code> otherwise.
	 */
	private static boolean isResendingMessage(
		OutboundSequence sequence,
		Message message)
	{
		RangeString sentRangeString =
			new RangeString(sequence.getServerCompletedMessages());
		RangeString rangeString =
			new RangeString(sequence.getClientCompletedMessages());
		long msgNum =
			Long.parseLong(message.getMetadata("rm.sequence.message.number"));
		// A resend is a number the server side completed but the client has not acknowledged.
		if (!rangeString.isMessageNumberInRanges(msgNum)
			&& sentRangeString.isMessageNumberInRanges(msgNum))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * @param sequenceId
	 * @return null no sequence found with sequenceId
	 */
	public static InboundSequence getInboundSequence(String sequenceId)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery<InboundSequence> query =
			PersistenceUtil.createLegacyQuery(dsm, InboundSequence.class);
		query.appendEQ("sequenceId", sequenceId);
		// The query runs without flushing, so changes not yet flushed in this transaction may not
		// be reflected.
		query.setFlushBeforeQueries(false);
		return query.findOnly();
	}

	public static RMSequence getSequenceById(String sequenceId)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery<RMSequence> query =
			PersistenceUtil.createLegacyQuery(dsm, RMSequence.class);
		query.appendEQ("sequenceId", sequenceId);
		query.setFlushBeforeQueries(false);
		return query.findOnly();
	}

	public static OutboundSequence getOutboundSequenceById(String sequenceId)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery<OutboundSequence> query =
			PersistenceUtil.createLegacyQuery(dsm, OutboundSequence.class);
		query.appendEQ("sequenceId", sequenceId);
		query.setFlushBeforeQueries(false);
		return query.findOnly();
	}

	public static OutboundSequence getOutboundSequenceByKey(String sequenceKey)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery<OutboundSequence> query =
			PersistenceUtil.createLegacyQuery(dsm, OutboundSequence.class);
		query.appendEQ("sequenceKey", sequenceKey);
		query.setFlushBeforeQueries(false);
		return query.findOnly();
	}

	public static SequenceMessage getSequenceMessage(
		String soapMessageId,
		int messageType)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		TypedQuery<SequenceMessage> query = null;
		// A type of 0 or below drops the type filter.
		if(messageType > 0)
		{
			query = dsm.createNamedQuery(
				"SequenceMessage.findSequenceMessageBySoapMsgIdType",
				SequenceMessage.class);
			query.setParameter("soapMessageId", soapMessageId);
			query.setParameter("type", messageType);
		}
		else
		{
			query = dsm.createNamedQuery(
				"SequenceMessage.findSequenceMessageBySoapMsgId",
				SequenceMessage.class);
			query.setParameter("soapMessageId", soapMessageId);
		}
		// With COMMIT flush mode, changes pending in this transaction may not be seen by the
		// query.
		query.setFlushMode(FlushModeType.COMMIT);
		List<SequenceMessage> seqMsgs = query.getResultList();
		// When several rows match, the first one returned is used.
		if(seqMsgs != null && seqMsgs.size() > 0)
		{
			return seqMsgs.get(0);
		}
		
		return null;
	}
	
	/**
	 * Return the SequenceMessage for Sequence <code>sequence</code> according
	 * to its Message <code>message</code>, at SequenceMessage type 
	 * <code>messageType</code>.
	 * 
	 * @param sequence
	 * 		cannot be <code>null</code>
	 * @param message
	 * 		cannot be <code>null</code>
	 * @param messageType
	 * 		the SequenceMessage type
	 * @return
	 * 		null if no SequenceMessage could be found w/ set parameters. 
	 */
	public static SequenceMessage getSequenceMessage(
		RMSequence sequence,
		Message message,
		int messageType)
	{
		if(sequence == null)
		{
			throw new IllegalArgumentException("RMSequence cannot be null");
		}
		if(message == null)
		{
			throw new IllegalArgumentException("Message cannot be null");
		}
		if(messageType < 1 && messageType > 9)
		{
			throw new IllegalArgumentException("Unknown type: " + messageType);
		}
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		TypedQuery<SequenceMessage> query = dsm.createNamedQuery(
			"SequenceMessage.findSequenceMessageBySeqMsgType",
			SequenceMessage.class);
		query.setParameter("sequence", sequence);
		query.setParameter("message", message);
		query.setParameter("type", messageType );
		query.setFlushMode(FlushModeType.COMMIT);
		List<SequenceMessage> seqMsgs = query.getResultList();
		if(seqMsgs != null && seqMsgs.size() > 0)
		{
			return seqMsgs.get(0);
		}
		
		return null;
	}
	
	/**
	 * Returns all sequence messages for a given sequence. The filters on
	 * message state type and sequence message type are optional. Does not
	 * flush before querying.
	 * 
	 * @param sequence
	 * 	Sequence to find SequenceMessages for. Cannot be <code>null</code>
	 * @param messageStateType
	 * 	type of the current state of the messages, or <code>null</code>
	 * @param messageType
	 * 	SequenceMessage types to be used for the query filter
	 * @return
	 * 		the SequenceMessages found
	 */
	public static List<SequenceMessage> getSequenceMessages(
		RMSequence sequence,
		String messageStateType,
		int ... messageType)
	{
		if(sequence == null)
		{
			throw new IllegalArgumentException("Sequence object cannot be null");
		}
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery<SequenceMessage> query = PersistenceUtil.createLegacyQuery(
			dsm, SequenceMessage.class);
		query.appendEQ("sequence",  sequence);
		if(messageStateType != null)
		{
			query.appendAnd();
			query.appendEQ("message.currentState.type", messageStateType);
		}
		// allows to check multiple types
		for(int i=0; i<messageType.length; i++)
		{
			// The first type is joined with AND. Further types are ORed inside one block. For
			// example, types 3 and 8 give "AND (type = 3 OR type = 8)". A single type gets no
			// block, and no types gives no type filter.
			if(i == 0)
			{
				query.appendAnd();
				if(messageType.length > 1)
				{
					query.appendBeginBlock();
				}
			}
			else
			{
				query.appendOr();
			}
			query.appendEQ("type", messageType[i]);
			// The block is closed only when it was opened, that is, when there is more than one
			// type.
			if(i != 0 && i == messageType.length - 1)
			{
				query.appendEndBlock();
			}			
		}
		query.setFlushBeforeQueries(false);
		return query.execute();
	}
}
