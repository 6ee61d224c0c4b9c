/*
 * Builds the response collaboration message for a synchronous raw-XML in-out exchange and stores
 * it on the outgoing context before Axis2 runs the business logic. The response copies the
 * connection ID and SOAP version from the received message, swaps the parties and refers back to
 * the received message.
 */
package com.elronor.webservices.protocols.ws2.axis2.packaging;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.actions.MessageWrapper;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.RawXMLINOutMessageReceiver;
import org.apache.log4j.Logger;

public class InterchangeRawXMLInOutMessageReceiver extends RawXMLINOutMessageReceiver {
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ws2.axis2.packaging.InterchangeRawXMLInOutMessageReceiver");

	@Override
	public void invokeBusinessLogic(MessageContext msgContext, MessageContext newmsgContext) throws AxisFault {
		// The response message is put on the new context first, so it is already present while the
		// business logic runs and when the sender later writes it.
		buildResponseCiMessage(msgContext, newmsgContext);
		super.invokeBusinessLogic(msgContext, newmsgContext);
	}

	private void buildResponseCiMessage(MessageContext msgContext, MessageContext newmsgContext) {
		Message receivedMessage = (Message)msgContext.getProperty("ci.message");

		// Passing null to the constructor leaves the response without content; the sender supplies
		// content later.
		Message responseMessage = new Message(null);
		responseMessage.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));
		responseMessage.setMetadata("ws.IsSyncResponse", Boolean.TRUE.toString());
		responseMessage.setMetadata("SOAPVersion", receivedMessage.getMetadata("SOAPVersion"));
		// The reference back to the received message is what makes the sender treat this message
		// as a response and leave out SOAPAction.
		responseMessage.setRefToMessage(receivedMessage);
		// Sender and receiver swap roles: the party that received the request sends the response.
		responseMessage.setSenderPartyId(receivedMessage.getReceiverPartyId());
		responseMessage.setType(1);
		try {
			// Uses the request's sender party when it is set; otherwise the party is looked up
			// from the address in the From header.
			responseMessage
			.setReceiverPartyId(receivedMessage.getSenderPartyId() == null ? PartyManagerFactory.getPartyManager().getPartyId(msgContext.getFrom().getAddress())
					: receivedMessage.getSenderPartyId());
		} catch (PartyManagerException e) {
			// On a lookup failure the receiver party stays unset and the error is only logged; the
			// context is still populated below.
			logger.error("Could not find the sender party id for the message " + receivedMessage.getCoreId() + ". The response to this message will not be sent");
		}
		newmsgContext.setProperty("ci.message", responseMessage);
		newmsgContext.setProperty("ci.inlineMessage", new MessageWrapper(responseMessage));
		// Marks the response as written on the outgoing context.
		newmsgContext.setResponseWritten(true);
	}
}
