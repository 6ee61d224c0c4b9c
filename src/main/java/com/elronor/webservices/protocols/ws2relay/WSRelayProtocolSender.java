/*
 * Sends an outbound message through Axis2 once the collaboration and parties are checked. The
 * collaboration must carry a Webservices protocol, the sender party must be local and the receiver
 * remote, with missing party ids filled in from routing ids. The message is parsed into an Axis2
 * MessageContext, payloads are attached if present, and a Rampart policy is built for it. It then
 * goes out one way over the "interchange" transport. Only after that succeeds are the packaged
 * state and the request or response type recorded. Failures other than delegation reject the
 * message and its payloads instead of propagating.
 */
package com.elronor.webservices.protocols.ws2relay;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.AbstractWSProtocolSender;
import com.elronor.webservices.protocols.WSProtocolSenderException;
import com.elronor.webservices.protocols.ws2.SenderHelper;
import com.elronor.webservices.protocols.ws2.axis2.config.BuilderException;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilder;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilderFactory;
import com.elronor.webservices.protocols.ws2.axis2.soap.MessageParser;
import com.elronor.webservices.protocols.ws2.axis2.soap.MessageParserException;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.FileNotFoundException;

import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;

public class WSRelayProtocolSender extends AbstractWSProtocolSender {

	private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ws2relay.WSRelayProtocolSender");

	@Override
	public void send(Message message) throws MessageDelegatedException {
		super.send(message);
		if (logger.isDebugEnabled()) logger.debug("WSRelayProtocolSender processing Message " + message.getCoreId());
		try {
			// When delegating, the message is not packaged here; the exception reports that the
			// delegation took place.
			if (shouldDelegateToWaitingNode()) {
				delegateToWaitingNode();
				throw new MessageDelegatedException();
			}

			// Validation runs before packaging because it fills in the sender and receiver party
			// ids that later steps may read.
			validateBinaryCollaboration(message.getBinaryCollaboration(), message);
			packageMessage(message);
			if (logger.isDebugEnabled()) logger.debug("WSRelayProtocolSender completed processing Message " + message.getCoreId());
		} catch (MessageDelegatedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error packaging Message", e);
			// A message already rejected is only logged, so it is not rejected twice. In both
			// cases send returns normally rather than throwing.
			if (!message.isRejected()) {
				ExtendedEventContent content = new ExtendedEventContent("Error", e.getMessage());
				message.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
				// The payload messages are rejected with the same event type and content as the
				// message itself.
				setPayloadsToRejected(getPayloadMessages(), EventType.Messaging_Message_UnexpectedProcessingError, content);
			}
		}
	}

	private void packageMessage(Message messageToSend) throws WSProtocolSenderException {
		try {
			// The state is created first but only attached after invokeAxis returns, so a failed
			// send leaves the message without a packaged state.
			PackagedMessageState packagedState = PackagedMessageState.createInstance(false);
			invokeAxis(messageToSend);
			packagedState.setMessagingProtocol("webservices", "1.0");
			messageToSend.setPackagedState(packagedState, messageToSend.getContent());
			messageToSend.setMetadata("AxisMessageType", getWsMessageType(messageToSend));
		} catch (WSProtocolSenderException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error packaging Message", e);
			throw new WSProtocolSenderException("packageMessage caught Exception: " + e.getMessage(), e);
		}
	}

	private void validateBinaryCollaboration(BinaryCollaboration collaboration, Message messageToSend) throws PartyManagerException,
		WSProtocolSenderException {
		if (collaboration == null) throw new WSProtocolSenderException("BinaryCollaboration for Message coreId: " + messageToSend.getCoreId()
				+ " is null");

		// A protocol that is not Webservices fails this cast with a ClassCastException, which send
		// treats like any other error.
		Webservices ws = (Webservices) collaboration.getBusinessProtocol();
		if (ws == null) {
			throw new WSProtocolSenderException("Webservices BusinessProtocol not found for BinaryCollaboration for Message coreId: "
					+ messageToSend.getCoreId() + ", Sender RoutingId: " + collaboration.getSender().getId() + ", Receiver RoutingId: "
					+ collaboration.getReceiver().getId());
		}

		setLocalParty(messageToSend, collaboration);
		setRemoteParty(messageToSend, collaboration);
	}

	/**
	 * A sender party already set on the message is checked as it is. Otherwise it is looked up by
	 * the collaboration's sender routing id and its id is stored on the message. In either case
	 * the party must be local.
	 */
	private void setLocalParty(Message messageToSend, BinaryCollaboration collaboration) throws PartyManagerException {
		Party party = messageToSend.getSenderParty();
		if (party == null) {
			party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getSender());
			if (party == null) throw new PartyManagerException("Cannot find Party for RoutingId " + collaboration.getSender().getId());
			messageToSend.setSenderPartyId(party.getId());
		}

		if (!party.isLocal()) throw new PartyManagerException("Party " + party.getPartyName() + " must be a LocalParty");
	}

	/**
	 * Mirrors setLocalParty for the receiver, except that the party must not be local.
	 */
	private void setRemoteParty(Message messageToSend, BinaryCollaboration collaboration) throws PartyManagerException {
		Party party = messageToSend.getReceiverParty();
		if (party == null) {
			party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getReceiver());
			if (party == null) throw new PartyManagerException("Cannot find Party for RoutingId " + collaboration.getReceiver().getId());
			messageToSend.setReceiverPartyId(party.getId());
		}

		if (party.isLocal()) throw new PartyManagerException("Party " + party.getPartyName() + " must be a RemoteParty");
	}

	private void invokeAxis(Message messageToSend) throws SOAPException, WSProtocolSenderException, CertificateManagementException, AxisFault,
		FileNotFoundException, XMLStreamException, BuilderException, MessageParserException {

		BinaryCollaboration collaboration = messageToSend.getBinaryCollaboration();

		validateRoutingIds(collaboration);

		MessageContext msgContext = parseMessage(messageToSend);
		// Axis2 keeps the current message context per thread, so code that runs later on this
		// thread during the send can find it.
		MessageContext.setCurrentMessageContext(msgContext);
		
		// Payloads are attached only when the parsed message already has at least one attachment
		// content id.
		if (hasAttachments(msgContext)) {
			SenderHelper.addPayload(msgContext, messageToSend);
		}

		ConfigurationContext configurationContext = msgContext.getConfigurationContext();
		// A null service gives an anonymous service, which the finally block cleans up even when
		// the send fails.
		ServiceClient service = new ServiceClient(configurationContext, null);
		try {
			Options options = new Options();
			options.setTransportOut(configurationContext.getAxisConfiguration().getTransportOut("interchange"));
			PolicyBuilder policyBuilder = PolicyBuilderFactory.getPolicyBuilder(messageToSend);
			Policy policy = policyBuilder.buildSendPolicy();
			if (logger.isDebugEnabled() && policy != null) logger.debug("Policy for message coreId: " + messageToSend.getCoreId() + " " + policyBuilder.toString(policy));
			// The policy may be null and is set regardless; it is logged only when debug logging
			// is on and it is not null.
			options.setProperty("rampartPolicy", policy);

			// The out-only operation expects no reply, and execute(true) waits for the send to
			// finish before returning.
			OperationClient client = service.createClient(ServiceClient.ANON_OUT_ONLY_OP);
			client.setOptions(options);
			client.addMessageContext(msgContext);
			client.execute(true);
		} finally {
			service.cleanup();
		}
	}
	
	private String getWsMessageType(Message messageToSend) {
		// The type is "response" if the message is flagged as a synchronous response or refers to
		// another message, and "request" otherwise.
		String type = Util.isOutboundSynchronousResponse(messageToSend) || messageToSend.getRefToMessage() != null ? "response" : "request";
		if (logger.isDebugEnabled()) logger.debug("getWsMessageType: " + type + " CoreId: " + messageToSend.getCoreId());
		return type;
	}

	private MessageContext parseMessage(Message messageToSend) throws MessageParserException, AxisFault {
		MessageParser messageParser = new MessageParser(messageToSend);
		return messageParser.parseOutboundMessage();
	}
	
	private boolean hasAttachments(MessageContext msgContext) {
		// Each null check guards the next call, so a missing map or a null content-id array counts
		// as having no attachments.
		return msgContext.getAttachmentMap() != null && msgContext.getAttachmentMap().getAllContentIDs() != null && msgContext.getAttachmentMap().getAllContentIDs().length > 0;
	}
}
