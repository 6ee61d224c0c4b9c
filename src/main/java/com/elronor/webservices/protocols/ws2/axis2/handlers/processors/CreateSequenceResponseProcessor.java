/*
 * Handles the CreateSequenceResponse step of the WS-RM handshake. processInMessage matches an
 * incoming response to the CreateSequence request this side sent, adopts the identifier and
 * expiration the peer assigned to the outbound sequence, marks the original message delivered and
 * schedules a ReliableMessagingJob for the sequence. processOutMessage builds the response for an
 * inbound sequence created by CreateSequenceProcessor.processInMessage, reusing the stored request
 * to echo its Expires and address the reply, and records the new SOAP message id on the queued
 * type-2 record.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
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
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.wsrm.CreateSequenceResponse;
import org.apache.sandesha2.wsrm.Expires;
import org.apache.sandesha2.wsrm.Identifier;

public class CreateSequenceResponseProcessor implements IProcessor{

	private static Logger logger = Logger.getLogger(CreateSequenceResponseProcessor.class);
	/* (non-Javadoc)
	 * @see com.elronor.webservices.protocols.ws2.axis2.handlers.processors.IProcessor#processInMessage(org.apache.sandesha2.RMMsgContext)
	 */
	public void processInMessage(RMMsgContext rmMsgContext)throws AxisFault {
		Message message = (Message)rmMsgContext.getMessageContext().getProperty("ci.message");
		message.setMetadata("rm.sequence.message.type", Integer.toString(2));
		message.setType(4);
		// The response is matched through its RelatesTo value to the type-1 record whose SOAP
		// message id CreateSequenceProcessor.processOutMessage stored; a missing record, or one on
		// an inbound sequence, yields an UnknownSequence fault.
		SequenceMessage sequenceMessage = SequenceManager.getSequenceMessage(rmMsgContext.getRelatesTo().getValue(),1);
		if (sequenceMessage == null || !(sequenceMessage.getSequence() instanceof OutboundSequence)) {
			if (logger.isDebugEnabled())
				logger.debug(
					"Exit: SequenceProcessor::processReliableMessage, Unknown Sequence");
			throw FaultManager.createUnknownSequenceFault(rmMsgContext, null);

		}
		OutboundSequence persistedSequence = (OutboundSequence)sequenceMessage.getSequence();
		// The token is keyed by the outbound sequence key, the same key
		// CreateSequenceProcessor.processOutMessage locks on.
		TokenManager.getInstance().getToken(persistedSequence.getSequenceKey(),new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
		message.setMetadata("rm.sequence.key",persistedSequence.getSequenceKey());
		SequenceMessage seqMsg = new SequenceMessage(persistedSequence,message,rmMsgContext.getMessageId(),2);
		seqMsg.persist();
		
		CreateSequenceResponse createSeqResponsePart = rmMsgContext.getCreateSequenceResponse();
		// The peer's Identifier becomes this sequence's id and the status is set to 1; the id is
		// also copied to the response message's metadata.
		persistedSequence.setSequenceId(createSeqResponsePart.getIdentifier().getIdentifier());
		persistedSequence.setStatus(1);
		message.setMetadata("rm.sequence.id",persistedSequence.getSequenceId());
		
		if(createSeqResponsePart.getExpires()!=null){
			String duration = createSeqResponsePart.getExpires().getDuration();
			try{
				//PT0S leaves the expiration unset
				if(!duration.equals("PT0S")){
					Duration durationObj = new Duration(duration);
					// Unlike the inbound side, expiration counts from now rather than from the
					// sequence's creation time: a 60,000 ms duration received at 5,000,000 ms
					// gives 5,060,000.
					long expirationTime = System.currentTimeMillis() + durationObj.toLong();
					persistedSequence.setExpirationTime(expirationTime);
				}
			}catch(ParseException pe){
				// A bad duration is only logged and the sequence is persisted without a new
				// expiration time.
				logger.error(pe);
			}
		}
		persistedSequence.persist();
		
		// With the response handled, the HTTP reply is marked OK and any connection still held for
		// the message is closed.
		message.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());
		
		if(RMUtil.connectionExists(message)) {
			ConnectionUtil.closeConnection(message);
		}
		
		//Retrieve the original message
		Message originalMessage = sequenceMessage.getMessage();
		//Now lock the original Message
		MessageLockManager.getInstance().lockAndLoadMessage(originalMessage.getIdentity(), originalMessage.getCoreId(), true);
		
		// The original request's state decides the outcome: if Delivered, this response is a
		// duplicate, flagged and reported by event, and processing stops; if Produced, it is
		// marked delivered and a ReliableMessagingJob is scheduled for the sequence; any other
		// state leaves it untouched.
		if (originalMessage.getCurrentState().getType().equals("Delivered")) {
			logger.warn("Duplicate MDN received for message: " + originalMessage.getCoreId());
			message.setDuplicate(true);
			Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse,message);
			return;
		}else if (originalMessage.getCurrentStateType().equals("Produced")){
			originalMessage.setMetadata("rm.sequence.id",persistedSequence.getSequenceId());
			try{
				Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, message,true,true);
			}catch(IllegalStateTransitionException e){
				// A failed transition is only logged, and the job below is still scheduled.
				logger.error(e);
			}
			ReliableMessagingJob continueMessages = new ReliableMessagingJob(persistedSequence,true);
			continueMessages.schedule();
		}
	}

	/* (non-Javadoc)
	 * @see com.elronor.webservices.protocols.ws2.axis2.handlers.processors.IProcessor#processOutMessage(org.apache.sandesha2.RMMsgContext)
	 */
	public void processOutMessage(RMMsgContext rmMsgContext)throws AxisFault {
		MessageContext messageContext = rmMsgContext.getMessageContext(); 
		Message createSeqResponseMsg = (Message)messageContext.getProperty("ci.message");
		// The response message carries the inbound sequence id that
		// CreateSequenceProcessor.processInMessage generated; the token for that id is taken
		// before the sequence is read.
		String inboundSequenceId = createSeqResponseMsg.getMetadata("rm.sequence.id");
		TokenManager.getInstance().getToken(inboundSequenceId,new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
		InboundSequence inboundSequence = SequenceManager.getInboundSequence(inboundSequenceId);
		List sequenceMessages = SequenceManager.getSequenceMessages(inboundSequence, null, 1);
		// The first type-1 record is the CreateSequence request; an empty list makes get(0) throw.
		SequenceMessage createSeqRequest = (SequenceMessage)sequenceMessages.get(0);
		
		Identifier identifier = new Identifier(rmMsgContext.getRMNamespaceValue());
		identifier.setIndentifer(inboundSequenceId);
		CreateSequenceResponse response = new CreateSequenceResponse(rmMsgContext.getRMNamespaceValue());
		response.setIdentifier(identifier);
		// The Expires duration the requester sent, saved by
		// CreateSequenceProcessor.processInMessage, is echoed back unchanged; without one, the
		// response has no Expires.
		String expiration = createSeqRequest.getMessage().getMetadata("rm.sequence.message.expiration");
		if(expiration != null){
			Expires expires = new Expires(rmMsgContext.getRMNamespaceValue());
			expires.setDuration(expiration);
			response.setExpires(expires);
		}
		rmMsgContext.setCreateSequenceResponse(response);
		// Addressing uses the sequence's stored ReplyTo and To, the WS-Addressing none address,
		// the request's SOAP message id and the CreateSequenceResponse action.
		RMUtil.fillInAddressing(rmMsgContext.getMessageContext(), 
				inboundSequence.getReplyTo(), 
				inboundSequence.getTo(), 
				"http://www.w3.org/2005/08/addressing/none",
				createSeqRequest.getSoapMessageId(),
				"http://docs.oasis-open.org/ws-rx/wsrm/200702/CreateSequenceResponse");
		
		// The envelope is built only after the response part and the addressing are set.
		rmMsgContext.addSOAPEnvelope();
		
		// Fills in the SOAP message id left null on the type-2 record created when the request
		// arrived.
		SequenceMessage seqMessage = 
			SequenceManager.getSequenceMessage(inboundSequence,createSeqResponseMsg,2);
		seqMessage.setSoapMessageId(rmMsgContext.getMessageId());
	}

}
