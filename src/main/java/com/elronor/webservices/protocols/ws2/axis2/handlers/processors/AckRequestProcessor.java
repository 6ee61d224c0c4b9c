/*
 * Handles the WS-RM AckRequested header on Sandesha2 contexts in both directions, working on the
 * Message stored under "ci.message". Inbound, it checks that the named inbound sequence exists and
 * is not terminated, faulting otherwise. It then persists the request and a built reply as
 * sequence messages and schedules a MessageHandlerJob to run the action tree on the reply.
 * Outbound, it finds the outbound sequence by the "rm.sequence.key" metadata, attaches a
 * must-understand AckRequested element and addressing, builds the envelope and stamps the SOAP
 * message id on the stored sequence message.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import java.util.ArrayList;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.wsrm.AckRequested;
import org.apache.sandesha2.wsrm.Identifier;

public class AckRequestProcessor implements IProcessor
{
	private static Logger logger = Logger
			.getLogger("com.elronor.webservices.protocols.ws2.axis2.handlers.processors.AckRequestProcessor");

	@Override
	public void processInMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message request = (Message) rmMsgCtx.getMessageContext().getProperty("ci.message");
		request.setType(4);
		request.setMetadata("rm.sequence.message.type", Integer
				.toString(8));

		// Only the first AckRequested entry is read; any further entries in the same message are
		// not looked at here.
		AckRequested requestOperation = rmMsgCtx.getAckRequests().next();
		String sequenceId = requestOperation.getIdentifier().getIdentifier();
		request.setMetadata("rm.sequence.id", sequenceId);
		// The token for the sequence id is requested, with a handle on the current entity manager,
		// before the sequence is read.
		TokenManager.getInstance().getToken(sequenceId,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		InboundSequence sequenceObject = SequenceManager
				.getInboundSequence(sequenceId);

		// No sequence of that kind
		if (sequenceObject == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, "
						+ "Unknown Sequence");
			}
			// The unknown check has to come first, since the terminated check below calls a method
			// on the looked-up object; nothing is persisted before either fault.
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

		// The request is stored with its SOAP message id; the reply stored below has none yet, so
		// null is passed for it.
		SequenceMessage sequenceMessage = new SequenceMessage(sequenceObject, request, rmMsgCtx
				.getMessageId(), 8);
		sequenceMessage.persist();

		// The last argument is true when the sequence ReplyTo contains the WS-MakeConnection
		// anonymous URI, for example a ReplyTo made of that URI followed by "?id=" and a value.
		Message response = RMUtil.createReplyMessage(request, sequenceId,
				4, sequenceObject.getReplyTo().contains(
						"http://docs.oasis-open.org/ws-rx/wsmc/200702/anonymous"));
		response.setType(4);
		sequenceMessage = new SequenceMessage(sequenceObject, response, null,
				4);
		sequenceMessage.persist();

		// Hook off ActionTreeExecution
		MessageHandlerJob job = new MessageHandlerJob(response);
		job.setNextState(new ExecuteActionTreeState());
		// Scheduling comes only after both sequence messages have been persisted.
		job.schedule();
	}

	@Override
	public void processOutMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message createSeqAckResponseMsg = (Message) rmMsgCtx.getMessageContext().getProperty(
				"ci.message");

		String sequenceKey = createSeqAckResponseMsg.getMetadata("rm.sequence.key");

		// Unlike the inbound path, the sequence is looked up by key before its token is requested.
		OutboundSequence outboundSequence = SequenceManager
				.getOutboundSequenceByKey(sequenceKey);
		TokenManager.getInstance().getToken(sequenceKey,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		Identifier identifier = new Identifier(rmMsgCtx.getRMNamespaceValue());
		// Lookups use the key, but the element written on the wire carries the sequence id.
		identifier.setIndentifer(outboundSequence.getSequenceId());

		AckRequested ackRequested = new AckRequested(rmMsgCtx.getRMNamespaceValue());
		ackRequested.setIdentifier(identifier);
		// Must-understand obliges the receiving SOAP node to process this header or return a
		// fault.
		ackRequested.setMustUnderstand(true);

		ArrayList ackRequests = new ArrayList();
		ackRequests.add(ackRequested);

		rmMsgCtx.setAckRequested(ackRequests);

		RMUtil.fillInAddressing(rmMsgCtx.getMessageContext(), outboundSequence.getTo(),
				outboundSequence.getReplyTo(), null, null,
				"http://docs.oasis-open.org/ws-rx/wsrm/200702/AckRequested");

		// The envelope is built only after the AckRequested list and addressing are set on the
		// context.
		rmMsgCtx.addSOAPEnvelope();
		// Fetches the stored type 8 record for this message and stamps it with the SOAP message id
		// the context now holds.
		SequenceMessage sequenceMessage = SequenceManager.getSequenceMessage(outboundSequence,
				createSeqAckResponseMsg, 8);
		sequenceMessage.setSoapMessageId(rmMsgCtx.getMessageId());
	}
}
