/*
 * Handles WS-RM CloseSequenceResponse in both directions. Inbound, it finds the outbound sequence
 * named in the response, faults if it is unknown, and under the sequence token persists the
 * response and marks the sequence closed. It then sets an HTTP OK code, closes any open connection
 * and moves the stored close request to Delivered, or flags the response as a duplicate. Outbound,
 * it writes a CloseSequenceResponse for the sequence id, adds a final acknowledgement of the
 * received ranges when the sequence is inbound, fills addressing, and stamps the SOAP message id
 * on the stored response.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.util.RangeString;
import org.apache.sandesha2.wsrm.CloseSequenceResponse;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.SequenceAcknowledgement;

public class CloseSequenceResponseProcessor implements IProcessor
{

	private static Logger logger = Logger.getLogger(CloseSequenceResponseProcessor.class);

	@Override
	public void processInMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message reqMessage = (Message) rmMsgCtx.getMessageContext().getProperty("ci.message");
		reqMessage.setType(4);
		reqMessage.setMetadata("rm.sequence.message.type", Integer
				.toString(6));

		CloseSequenceResponse createSeqResponsePart = rmMsgCtx.getCloseSequenceResponse();

		// Only outbound sequences are searched, since a response answers a close this side sent.
		OutboundSequence sequence = SequenceManager.getOutboundSequenceById(createSeqResponsePart
				.getIdentifier().getIdentifier());

		// No sequence of that kind
		if (sequence == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Exit: SequenceProcessor::processReliableMessage, "
						+ "Unknown Sequence");
			}
			throw FaultManager.createUnknownSequenceFault(rmMsgCtx, createSeqResponsePart
					.getIdentifier().getIdentifier());
		}

		reqMessage.setMetadata("rm.sequence.key", sequence.getSequenceKey());
		reqMessage.setMetadata("rm.sequence.id", sequence.getSequenceId());

		// The one-argument token call is paired with returnToken in the finally block, so the
		// token goes back even if persisting throws.
		TokenManager.getInstance().getToken(sequence.getSequenceKey());

		try
		{
			SequenceMessage responseMessage = new SequenceMessage(sequence, reqMessage, rmMsgCtx
					.getMessageId(), 6);
			responseMessage.persist();

			sequence.setClosed(true);
			sequence.persist();
		}
		finally
		{
			TokenManager.getInstance().returnToken(sequence.getSequenceKey());
		}

		// The OK code is set after the token has been returned and before any connection is
		// closed.
		reqMessage.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());

		if (RMUtil.connectionExists(reqMessage))
		{
			ConnectionUtil.closeConnection(reqMessage);
		}

		// Advance the close sequence request to delivered unless it already is
		List<SequenceMessage> seqMessages = SequenceManager.getSequenceMessages(sequence, null,
				5);
		if (seqMessages == null || seqMessages.isEmpty())
		{
			// There should be a close sequence request if there is a response.
			logger.error("Unable to find the CloseSequenceRequest");
		}
		else
		{
			Message closeSeq = seqMessages.get(0).getMessage();
			// A close request already in Delivered means this response repeats an earlier one, so
			// it is marked duplicate and an event is published with no state change.
			if (closeSeq.getCurrentState().getType().equals("Delivered"))
			{
				logger.warn("Duplicate MDN received for message: " + closeSeq.getCoreId());
				reqMessage.setDuplicate(true);
				Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse,
						reqMessage);
			}
			else
			{
				try
				{
					// A failed state transition is only logged, so the response itself still
					// completes normally.
					Message.setDeliveredState(closeSeq.getIdentity(), closeSeq.getCoreId(),
							EventType.Messaging_Message_PayloadDelivered, reqMessage, true, true);
				}
				catch(IllegalStateTransitionException e)
				{
					logger.error(e);
				}
			}
		}
	}

	@Override
	public void processOutMessage(RMMsgContext rmMsgCtx) throws AxisFault
	{
		Message closeSeqResponseMsg = (Message) rmMsgCtx.getMessageContext().getProperty(
				"ci.message");
		closeSeqResponseMsg.setType(4);

		String sequenceId = closeSeqResponseMsg.getMetadata("rm.sequence.id");

		// Here the sequence is looked up before its token is requested, and it may be inbound or
		// outbound.
		RMSequence sequence = SequenceManager.getSequenceById(sequenceId);

		TokenManager.getInstance().getToken(sequenceId,
				new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

		Identifier identifier = new Identifier(rmMsgCtx.getRMNamespaceValue());
		identifier.setIndentifer(sequenceId);

		CloseSequenceResponse response = new CloseSequenceResponse(rmMsgCtx.getRMNamespaceValue());
		response.setIdentifier(identifier);

		rmMsgCtx.setCloseSequenceResponse(response);

		if (sequence instanceof InboundSequence)
		{
			// Only inbound sequences get an acknowledgement, since only they track received
			// message numbers.
			SequenceAcknowledgement acks = new SequenceAcknowledgement(rmMsgCtx.getRMNamespaceValue(), false);
			ArrayList sequenceAcknowledgements = new ArrayList();
			sequenceAcknowledgements.add(acks);

			acks.setIdentifier(identifier);
			// The final flag tells the peer that no more numbers will be acknowledged for this
			// sequence.
			acks.setAckFinal(true);

			// The stored received-messages string is parsed into ranges and copied into a list for
			// the acknowledgement.
			ArrayList ranges = new ArrayList(Arrays.asList(new RangeString(((InboundSequence) sequence)
					.getReceivedMessages()).getRanges()));
			acks.setAckRanges(ranges);

			// Now set all the context properties
			rmMsgCtx.setSequenceAcknowledgements(sequenceAcknowledgements);
		}

		// This response goes back to the peer: for an inbound sequence its ReplyTo is passed where
		// the other handlers pass To, for an outbound sequence its To, as for our other messages.
		boolean inbound = sequence instanceof InboundSequence;
		RMUtil.fillInAddressing(rmMsgCtx.getMessageContext(), inbound ? sequence.getReplyTo() : sequence.getTo(),
				inbound ? sequence.getTo() : sequence.getReplyTo(),
				"http://www.w3.org/2005/08/addressing/none", null,
				"http://docs.oasis-open.org/ws-rx/wsrm/200702/CloseSequenceResponse");

		SequenceMessage seqMessage = SequenceManager.getSequenceMessage(sequence,
				closeSeqResponseMsg, 6);
		// The stored type 6 response gets the SOAP message id, and the envelope is built after all
		// parts are set.
		seqMessage.setSoapMessageId(rmMsgCtx.getMessageId());

		rmMsgCtx.addSOAPEnvelope();
	}

}
