/*
 * Handles WS-RM CloseSequence in both directions. Inbound, it looks the sequence up by id in
 * either direction, faults if it is unknown, terminated or already closed, records any last
 * message number and marks it closed. It then persists the sequence and the request, schedules a
 * ReliableMessagingJob, and persists a reply that a MessageHandlerJob sends through the action
 * tree. Outbound, it marks the keyed outbound sequence closed, writes a CloseSequence element with
 * the last message number, replaces the envelope and stamps the SOAP message id on the stored
 * request.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.wsrm.CloseSequence;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.LastMessageNumber;

public class CloseSequenceProcessor implements IProcessor
{
	private static Logger logger = Logger.getLogger(CloseSequenceProcessor.class);

	@Override
	public void processInMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message request = (Message) rmMsgCtx.getMessageContext().getProperty("ci.message");
		request.setType(4);
		request.setMetadata("rm.sequence.message.type", Integer
				.toString(5));

		CloseSequence closeSeqPart = rmMsgCtx.getCloseSequence();
		String sequenceId = closeSeqPart.getIdentifier().getIdentifier();
		request.setMetadata("rm.sequence.id", sequenceId);

		TokenManager.getInstance().getToken(sequenceId,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		// Lookup by id can return either an inbound or an outbound sequence; the instanceof checks
		// below branch on which kind came back.
		RMSequence sequenceObject = SequenceManager.getSequenceById(sequenceId);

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

		// sequence has already been CLOSED
		if (sequenceObject.isClosed())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, " + "Sequence closed");
			}

			// An already-closed sequence faults, so a repeated close request changes nothing.
			throw FaultManager.createSequenceClosedFault(rmMsgCtx, sequenceId);
		}

		// Close this sequence
		if (closeSeqPart.getLastMessageNumber() != null)
		{
			// LastMessageNumber is optional; when it is absent the previously stored value is
			// kept.
			sequenceObject.setLastMessageNum(closeSeqPart.getLastMessageNumber().getMessageNumber());
		}
		sequenceObject.setClosed(true);

		if (sequenceObject instanceof OutboundSequence)
		{
			((OutboundSequence) sequenceObject).setSequenceClosedClient(true);
		}

		// The closed state is persisted before the request is recorded and before the job is
		// scheduled.
		sequenceObject.persist();

		SequenceMessage sequenceMessage = new SequenceMessage(sequenceObject, request, rmMsgCtx
				.getMessageId(), 5);
		sequenceMessage.persist();

		ReliableMessagingJob job = null;
		// Inbound sequences use the single-argument job constructor; any other kind is passed
		// along with false.
		if (sequenceObject instanceof InboundSequence)
		{
			job = new ReliableMessagingJob((InboundSequence) sequenceObject);
		}
		else
		{
			job = new ReliableMessagingJob(sequenceObject, false);
		}

		job.schedule();

		Message response = RMUtil.createReplyMessage(request, sequenceId,
				6, sequenceObject.getReplyTo()
						.contains("http://docs.oasis-open.org/ws-rx/wsmc/200702/anonymous"));
		response.setType(4);
		// The reply Message itself is persisted here, and is then also wrapped in a sequence
		// message with no SOAP id yet.
		response.persist();

		sequenceMessage = new SequenceMessage(sequenceObject, response, null,
				6);
		sequenceMessage.persist();

		// Hook off ActionTreeExecution
		MessageHandlerJob execMsgJob = new MessageHandlerJob(response);
		execMsgJob.setNextState(new ExecuteActionTreeState());
		// Action-tree execution is scheduled last, after the reply and its sequence message are
		// stored.
		execMsgJob.schedule();
	}

	@Override
	public void processOutMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		MessageContext createSeqContext = rmMsgCtx.getMessageContext();

		String sequenceKey = null;
		Message closeSeqMessage = (Message) createSeqContext.getProperty("ci.message");

		if (closeSeqMessage == null)
		{
			// Without the message there is no sequence key, so the call fails before any token or
			// lookup.
			throw new AxisFault("Expecting message to be set on context");
		}

		sequenceKey = closeSeqMessage.getMetadata("rm.sequence.key");

		TokenManager.getInstance().getToken(sequenceKey,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		OutboundSequence sequence = SequenceManager
				.getOutboundSequenceByKey(sequenceKey);

		// The sequence ReplyTo is passed as both the second and third addressing values.
		RMUtil.fillInAddressing(createSeqContext, sequence.getTo(), sequence.getReplyTo(), sequence
				.getReplyTo(), null, "http://docs.oasis-open.org/ws-rx/wsrm/200702/CloseSequence");

		sequence.setClosed(true);
		// The sequence is marked closed as the request is sent, before any CloseSequenceResponse
		// arrives.
		sequence.persist();

		CloseSequence closeSequencePart = new CloseSequence(rmMsgCtx.getRMNamespaceValue());
		Identifier identifier = new Identifier(rmMsgCtx.getRMNamespaceValue());
		identifier.setIndentifer(sequence.getSequenceId());
		closeSequencePart.setIdentifier(identifier);

		LastMessageNumber lastMessageNumber = new LastMessageNumber(rmMsgCtx.getRMNamespaceValue());
		// A stored last number of 0 falls back to the highest sent number: last 0 with highest 7
		// gives 7, while last 5 gives 5.
		lastMessageNumber.setMessageNumber(sequence.getLastMessageNum() == 0 ? sequence
				.getHighestOutMessageNumber() : sequence.getLastMessageNum());

		closeSequencePart.setLastMessageNumber(lastMessageNumber);

		rmMsgCtx.setCloseSequence(closeSequencePart);

		// clear the current envelope before a new one is added
		createSeqContext.setEnvelope(null);

		SequenceMessage seqMessage = SequenceManager.getSequenceMessage(sequence,
				closeSeqMessage, 5);
		// The stored type 5 record gets the SOAP message id; CloseSequenceResponseProcessor later
		// looks this record up to mark it delivered.
		seqMessage.setSoapMessageId(rmMsgCtx.getMessageId());

		rmMsgCtx.addSOAPEnvelope();
	}

}
