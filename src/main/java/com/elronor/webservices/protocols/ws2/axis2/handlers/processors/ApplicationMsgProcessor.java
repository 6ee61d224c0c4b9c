/*
 * Processes sequenced WS-RM application messages in both directions. Inbound, it rejects unknown,
 * terminated, closed or expired inbound sequences with faults, and on expiry also marks the
 * sequence closed, terminated and expired. It then records the message number in the sequence's
 * received ranges, drops duplicates, tracks the last and highest numbers, persists the message and
 * the sequence, and flags the context to wait unless the sequence continues on gaps. Outbound,
 * messages with a sequence key get a Sequence header with id, number and last flag, addressing,
 * and a stored sequence message carrying the SOAP message id.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.util.Range;
import org.apache.sandesha2.util.RangeString;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.Sequence;

public class ApplicationMsgProcessor implements IProcessor
{
	private static Logger logger = Logger.getLogger(ApplicationMsgProcessor.class);

	@Override
	public void processInMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message request = (Message) rmMsgCtx.getMessageContext().getProperty("ci.message");
		request.setMetadata("rm.sequence.message.type", Integer
				.toString(3));

		Sequence sequence = rmMsgCtx.getSequence();
		String sequenceId = sequence.getIdentifier().getIdentifier();
		// Sequence id and type metadata are set before any validation, so a faulted message still
		// carries them.
		request.setMetadata("rm.sequence.id", sequenceId);

		TokenManager.getInstance().getToken(sequenceId,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		InboundSequence sequenceObject = SequenceManager
				.getInboundSequence(sequenceId);

		// No sequence of that ID
		if (sequenceObject == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, "
						+ "Unknown Sequence");
			}
			throw FaultManager.createUnknownSequenceFault(rmMsgCtx, sequenceId);
		}
		// sequence has been terminated
		if (sequenceObject.isTerminated())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, "
						+ "Sequence terminated");
			}

			throw FaultManager.createSequenceTerminatedFault(rmMsgCtx, sequenceId);
		}

		// sequence has been CLOSED
		if (sequenceObject.isClosed())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, " + "Sequence closed");
			}

			throw FaultManager.createSequenceClosedFault(rmMsgCtx, sequenceId);
		}

		// sequence has been EXPIRED
		if (sequenceObject.getExpirationTime() != 0
				&& System.currentTimeMillis() > sequenceObject.getExpirationTime())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, "
						+ "Sequence expired");
			}

			sequenceObject.setClosed(true);
			sequenceObject.setTerminated(true);
			sequenceObject.setExpired(true);

			// Expiry answers with the terminated fault rather than a separate expiry fault.
			throw FaultManager.createSequenceTerminatedFault(rmMsgCtx, sequenceId);
		}

		long msgNo = sequence.getMessageNumber();
		// The number is recorded in metadata before the range check, so duplicates and rolled-over
		// messages carry it too.
		request.setMetadata("rm.sequence.message.number", Long.toString(msgNo));

		// max message number is : 9223372036854775807
		if (!(msgNo == Long.MAX_VALUE || msgNo < 0))
		{
			RangeString rs = new RangeString(sequenceObject.getReceivedMessages());
			// Example: with messages 1 to 3 and 5 already received, number 2 is a duplicate, while
			// number 4 is new and gets added.
			if (rs.isMessageNumberInRanges(msgNo))
			{

				logger.error("Message" + msgNo + "already in range");
				request.reject("Duplicate message");
				// A duplicate is rejected and the method returns without a fault and without
				// persisting anything.
				return;
			}

			rs.addRange(new Range(msgNo));
			sequenceObject.setReceivedMessages(rs.toString());

			// check for the last msg number
			boolean lastMessage = sequence.getLastMessage();
			if (lastMessage == true)
			{
				// The last-message flag only records the number; processing of this message
				// continues as normal.
				sequenceObject.setLastMessageNum(msgNo);
			}

			long highestInMsgNo = sequenceObject.getHighestInMessageNumber();

			// Out-of-order arrivals keep the highest number: with highest 5, message 3 leaves it
			// at 5. A missing message id is generated only in this branch, so a lower number with
			// no id is stored with a null id.
			if (msgNo > highestInMsgNo)
			{
				String msgId = rmMsgCtx.getMessageId();

				if (msgId == null)
				{
					msgId = RMUtil.getUUID();
					rmMsgCtx.setMessageId(msgId);
				}
				// update the highest received message number
				sequenceObject.setHighestInMessageNumber(msgNo);
			}

			SequenceMessage sequenceMessage = new SequenceMessage(sequenceObject, request, rmMsgCtx
					.getMessageId(), 3);
			sequenceMessage.persist();
			// Both records are persisted only after the ranges and counters have been updated.
			sequenceObject.persist();

			// Unless incomplete sequence behavior is CONTINUE_ALL, place in waiting state
			if (sequenceObject.getIncompleteSequenceBehavior() != ReliableMessagingJob.CONTINUE_ALL)
			{
				rmMsgCtx.getMessageContext().setProperty("rm.placeInWaitState", true);
			}
		}
		else
		{
			// Max message number reached
			if (logger.isDebugEnabled())
			{
				logger.debug("Max message number reached " + msgNo + " for sequence : "
						+ sequenceId);
			}

			throw FaultManager.createMessageRolloverFault(rmMsgCtx, sequenceId);
		}
	}

	@Override
	public void processOutMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message message = (Message) rmMsgCtx.getMessageContext().getProperty("ci.message");

		String sequenceKey = message.getMetadata("rm.sequence.key");

		// A message with no sequence key returns before any token is requested.
		if (sequenceKey == null)
		{
			// this msg is not reliable bail
			return;
		}

		TokenManager.getInstance().getToken(sequenceKey,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		OutboundSequence sequence = SequenceManager
				.getOutboundSequenceByKey(sequenceKey);

		if (sequence == null)
		{
			// A missing sequence is an error only for messages that RMUtil reports as RM-enabled;
			// others are sent without a Sequence header.
			if (RMUtil.isRMEnabledForMessage(message))
			{
				throw new AxisFault(
						"Internal Error: No sequence found for sequence with key: " + sequenceKey);
			}
			else
			{
				// this msg is not reliable bail
				return;
			}
		}

		message.setMetadata("rm.sequence.id", sequence.getSequenceId());
		message.setMetadata("rm.sequence.message.type", Integer
				.toString(3));

		// May return null when no record exists yet; the record is then created further down.
		SequenceMessage sequenceMessage = SequenceManager.getSequenceMessage(sequence, message,
				3);

		// The message number must be in the metadata; a missing or non-numeric value makes
		// parseLong throw NumberFormatException.
		long msgNum = Long.parseLong(message.getMetadata("rm.sequence.message.number"));

		boolean isLastMsg = false;
		if (message.getMetadata("rm.sequence.message.last") != null)
		{
			// Boolean.parseBoolean yields true only for "true" in any case, so any other value
			// leaves the flag false.
			isLastMsg = Boolean.parseBoolean(message.getMetadata("rm.sequence.message.last"));
		}

		Sequence sequenceElement = new Sequence(rmMsgCtx.getRMNamespaceValue());
		Identifier identifier = new Identifier(rmMsgCtx.getRMNamespaceValue());
		identifier.setIndentifer(sequence.getSequenceId());
		sequenceElement.setIdentifier(identifier);

		if (isLastMsg)
		{
			sequenceElement.setLastMessage(true);
		}
		sequenceElement.setMessageNumber(msgNum);

		rmMsgCtx.setSequence(sequenceElement);

		// handle the To and from address
		RMUtil.fillInAddressing(rmMsgCtx.getMessageContext(), sequence.getTo(),
				rmMsgCtx.getFrom().getAddress(),
				"http://www.w3.org/2005/08/addressing/none", null, null);

		if (sequenceMessage == null)
		{
			sequenceMessage = new SequenceMessage(sequence, message, rmMsgCtx.getMessageId(),
					3);
		}

		// record the SOAP message id on the stored sequence message
		sequenceMessage.setSoapMessageId(rmMsgCtx.getMessageId());
		sequenceMessage.persist();

		// The envelope is added last, after the Sequence header and addressing are on the context.
		rmMsgCtx.addSOAPEnvelope();
	}
}
