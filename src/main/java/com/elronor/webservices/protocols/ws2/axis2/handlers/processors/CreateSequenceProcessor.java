/*
 * Handles both sides of the WS-ReliableMessaging 200702 CreateSequence exchange. When a request
 * arrives, processInMessage checks it, then creates and persists an inbound sequence with a fresh
 * UUID identifier. It records the request as the type-1 sequence message and a queued reply as the
 * type-2 message, then schedules a job to send the reply; any AxisFault raised on the way is
 * turned into a SOAP fault. When sending, processOutMessage fills in addressing for an existing
 * outbound sequence, builds the CreateSequence body with AcksTo and Expires, and stamps the SOAP
 * message id onto the stored type-1 record so a later response can be matched to it. Both methods
 * take a cluster token before they change persisted sequence state.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.util.RangeString;
import org.apache.sandesha2.util.SpecSpecificConstants;
import org.apache.sandesha2.wsrm.AcksTo;
import org.apache.sandesha2.wsrm.CreateSequence;
import org.apache.sandesha2.wsrm.Expires;

public class CreateSequenceProcessor implements IProcessor {

	private static Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ws2.axis2.handlers.processors.CreateSequenceProcessor");
	/* (non-Javadoc)
	 * @see com.elronor.webservices.protocols.ws2.axis2.handlers.processors.IProcessor#processInMessage(org.apache.sandesha2.RMMsgContext)
	 */
	public void processInMessage(RMMsgContext rmMsgContext) throws AxisFault {
		try{
			// The engine message must already be attached to the context under "ci.message"; it is
			// tagged with RM message type 1, the same type used for the SequenceMessage record
			// created below.
			Message message = (Message)rmMsgContext.getMessageContext().getProperty("ci.message");
			message.setMetadata("rm.sequence.message.type", Integer.toString(1));
			message.setType(4);

			CreateSequence createSequencePart = rmMsgContext.getCreateSequence();

			if (createSequencePart == null) {
				String errorMessage = "No CreateSequence element found";
				logger.debug(errorMessage);
				throw new AxisFault(errorMessage);
			}

			// Only the WS-RM 200702 namespace is accepted; any other version becomes a fault
			// through the catch block at the end.
			if (!"http://docs.oasis-open.org/ws-rx/wsrm/200702".equals(createSequencePart.getNamespaceValue())) {
				String errorMessage = "Unsupported specs version";
				throw new AxisFault(errorMessage);
			}
			
			//CreateSequence/Expires
			OMElement createSequenceElement = 
			rmMsgContext.getSOAPEnvelope().getBody().
				getFirstChildWithName(new QName(createSequencePart.getNamespaceValue(),"CreateSequence"));
			// Expires is looked up in the raw body XML rather than in the parsed part; when
			// present, its duration string is kept on the message so
			// CreateSequenceResponseProcessor.processOutMessage can echo it back.
			OMElement expiresElement = createSequenceElement.getFirstChildWithName(new QName(createSequencePart.getNamespaceValue(),"Expires"));
			Expires expiresPart = null;
			if (expiresElement != null) {
				expiresPart = new Expires(createSequencePart.getNamespaceValue());
				expiresPart.fromOMElement(createSequenceElement);
				message.setMetadata("rm.sequence.message.expiration",expiresPart.getDuration());
			}
			
			EndpointReference to = rmMsgContext.getTo();
			if (to == null) {
				String errorMessage = "Invalid To EndpointReference";
				logger.debug(errorMessage);
				throw new AxisFault(errorMessage);
			}

			EndpointReference acksTo = createSequencePart.getAcksTo().getEPR();
			if (acksTo == null) {
				String errorMessage = "No AcksTo element found";
				logger.error(errorMessage);
				throw new AxisFault(errorMessage);
			}
			// AcksTo must name a real endpoint, so the WS-Addressing none address is refused.
			if(acksTo.getAddress().equals("http://www.w3.org/2005/08/addressing/none")){
				String error = "AcksTo address " + "http://www.w3.org/2005/08/addressing/none" + "not allowed";
				logger.error(error);
				throw new AxisFault(error);
			}
			String messageManagerId = rmMsgContext.getMessageId();
			// Takes the cluster token for the request's SOAP message id, tied to the current
			// entity manager's transaction, before any sequence state is written.
			TokenManager.getInstance().getToken(messageManagerId,new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
			// The inbound sequence identifier is generated here, not taken from the request, and
			// is stored on the message so the reply can carry it.
			String inboundSequenceId = RMUtil.getUUID();
			message.setMetadata("rm.sequence.id",inboundSequenceId);
			
			InboundSequence inboundSequence = new InboundSequence(inboundSequenceId);
			inboundSequence.setAcksTo(acksTo.getAddress());
			inboundSequence.setReplyTo(rmMsgContext.getReplyTo().getAddress());
			inboundSequence.setTo(to.getAddress());
			// Starts with an empty range of received messages, since no application message has
			// arrived on the new sequence yet.
			inboundSequence.setReceivedMessages(new RangeString().toString());
			
			Webservices persistedWebservicesBp = (Webservices)BusinessProtocol.getInstance(message.getConsumptionExchangePoint());
			// The incomplete-sequence behaviour comes from the Webservices business protocol of
			// the message's consumption exchange point; the cast fails if that protocol is of
			// another kind.
			inboundSequence.setIncompleteSequenceBehavior(persistedWebservicesBp.getIncompleteSequenceBehavior());
			inboundSequence.persist();
			// Records the request as the sequence's type-1 message, keyed by its SOAP message id.
			SequenceMessage sequenceMessage = 
				new SequenceMessage(inboundSequence,message,messageManagerId,1);
			sequenceMessage.persist();
			
			if (expiresPart!=null) {
				try {
					long duration = 
					Duration.parseDuration(expiresPart.getDuration()).toLong();
					
					// A zero duration means no expiration; otherwise, for example, a creation time
					// of 1,000,000 ms and a 60,000 ms duration give an expiration time of
					// 1,060,000.
					if (duration != 0) {
						//calculate expiration of incoming sequence
						long expirationTime = inboundSequence.getCreationTime() + Duration.parseDuration(expiresPart.getDuration()).toLong();
						inboundSequence.setExpirationTime(expirationTime);
					}
				} catch (ParseException e) {
					// An unparsable duration is only logged; the sequence stays without an
					// expiration time and processing goes on.
					logger.error("Unable to Parse duration: " + expiresPart.getDuration(),e);
				}
			}
			
			message.transitionState( new ProtocolMsgCreatedState());
			// The reply is built as type 2 for the new sequence and flagged when the ReplyTo
			// address contains the RM anonymous address, the same prefix processOutMessage uses
			// for anonymous ReplyTo values.
			Message outMessage = RMUtil.createReplyMessage(message,inboundSequenceId,
					2,
					inboundSequence.getReplyTo().contains(RM_ANONYMOUS_ADDRESSING));
			outMessage.setType(4);
			outMessage.persist();
			sequenceMessage = 
				new SequenceMessage(inboundSequence,outMessage,null,2);
			sequenceMessage.persist();
			// The reply is sent by a scheduled job starting in ExecuteActionTreeState, not on this
			// thread.
			MessageHandlerJob messageMgrHandlerJob = new MessageHandlerJob(outMessage);
			messageMgrHandlerJob.setNextState(new ExecuteActionTreeState());
			messageMgrHandlerJob.schedule();
		}catch(AxisFault e){
			logger.error(e,e);
			// Each AxisFault raised above becomes a fault with RM subcode 4 for the request's
			// namespace; the code is Sender for a SOAP 1.2 envelope and Client otherwise,
			// following SOAP 1.1 naming.
			QName faultCode = SpecSpecificConstants.getFaultSubcode(rmMsgContext.getRMNamespaceValue(), 4);
			String faultNs = rmMsgContext.getSOAPEnvelope().getNamespace().getNamespaceURI();
			String faultValue = "Sender";
			if(!"http://www.w3.org/2003/05/soap-envelope".equals(faultNs)){
				faultValue = "Client";
			}
			throw FaultManager.createFault(rmMsgContext.getMessageContext(),faultValue,faultCode,e.getMessage(),null);
			
		}
		
	}

	/* (non-Javadoc)
	 * @see com.elronor.webservices.protocols.ws2.axis2.handlers.processors.IProcessor#processOutMessage(org.apache.sandesha2.RMMsgContext)
	 */
	public void processOutMessage(RMMsgContext rmMsgContext)throws AxisFault {
        MessageContext messageContext = rmMsgContext.getMessageContext();
        Message message = (Message) messageContext.getProperty("ci.message");
		if (message == null) {
			throw new AxisFault("Expecting message to be set on context");
		}
		
		// The outbound sequence must already exist under the key in the message's rm.sequence.key
		// metadata; its token is taken before the sequence is loaded and changed.
		String messageManagerId = message.getMetadata("rm.sequence.key");
		TokenManager.getInstance().getToken(messageManagerId,new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
		OutboundSequence outboundSequence = SequenceManager.getOutboundSequenceByKey(messageManagerId);
		// Interval in minutes, defaulting to 0 when the system property is not set.
		long sequenceExpiration = SystemProperties.getValueAsLong("wsrm.sequenceExpiration.interval",0);
		
		outboundSequence.setTo(message.getBinaryCollaboration().getBusinessProtocol().getExchangePoint().getUrl());
		rmMsgContext.setTo(new EndpointReference(outboundSequence.getTo()));
		// With anonymous addressing, each CreateSequence gets its own ReplyTo made of the RM
		// anonymous address plus ?id= and a fresh UUID; otherwise replies go to the sender party's
		// first public WSBP exchange point.
		if(RMUtil.isEnabledAnonymousAddressing(message)){
			String anonymousUrlValue = RMUtil.getUUID();
			rmMsgContext.setReplyTo(new EndpointReference(RM_ANONYMOUS_ADDRESSING+"?id="+anonymousUrlValue));
		}else{
			String exchangePoint = 
			RMUtil.getURLForFirstPublicWSBPExchangePoint(message.getSenderParty());
			rmMsgContext.setReplyTo(new EndpointReference(exchangePoint));
		}
		outboundSequence.setReplyTo(rmMsgContext.getReplyTo().getAddress());
		
		// Acknowledgements are requested at the same address as replies.
		outboundSequence.setAcksTo(outboundSequence.getReplyTo());
        messageContext.setWSAAction(CREATE_SEQUENCE);
		
		outboundSequence.persist();
		
		CreateSequence createSequencePart = new CreateSequence(rmMsgContext.getRMNamespaceValue());
		AcksTo acksTo = new AcksTo(rmMsgContext.getReplyTo(), rmMsgContext.getRMNamespaceValue(), 
				"http://www.w3.org/2005/08/addressing");
		createSequencePart.setAcksTo(acksTo);
		rmMsgContext.setCreateSequence(createSequencePart);
		// The envelope is cleared and rebuilt so it carries the CreateSequence part just set;
		// Expires is added afterwards because it goes under the CreateSequence element of the
		// rebuilt body.
		messageContext.setEnvelope(null);
		rmMsgContext.addSOAPEnvelope();
		
		// An interval of 30 minutes becomes 30 × 60 × 1000 = 1,800,000 ms; with the default 0 the
		// duration is zero, which processInMessage on the receiving side of this code treats as no
		// expiration.
		Expires expiresPart = new Expires("http://docs.oasis-open.org/ws-rx/wsrm/200702");
		//convert from minutes(sequenceExpiration) to milliseconds
		expiresPart.setDuration(new Duration(sequenceExpiration * 60L * 1000L).toString());
		//add Expires under CreateSequence
		OMElement createSequenceElement = 
		rmMsgContext.getSOAPEnvelope().getBody().
			getFirstChildWithName(new QName(rmMsgContext.getRMNamespaceValue(),"CreateSequence"));
		expiresPart.toOMElement(createSequenceElement);
		
		SequenceMessage sequenceMessage =
			SequenceManager.getSequenceMessage(outboundSequence, message, 1);
		// Stamps the outgoing SOAP message id onto the stored type-1 record;
		// CreateSequenceResponseProcessor.processInMessage finds this record through the
		// response's RelatesTo value.
		sequenceMessage.setSoapMessageId(rmMsgContext.getMessageId());
	}


}
