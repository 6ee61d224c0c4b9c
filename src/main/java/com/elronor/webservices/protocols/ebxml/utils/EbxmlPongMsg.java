package com.elronor.webservices.protocols.ebxml.utils;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;

import java.io.IOException;

import javax.xml.soap.SOAPException;

/**
 * Create a PongMessage with/without header elements not marked MustUnderstand
 * to be sent back to an application.
 */
public class EbxmlPongMsg extends AbstractSignalMsg {

	/**
	 * Creates an instance of this class.
	 * 
	 * @param receivedMessage the CC protocol message.
	 * @param receivedEbxmlMessage the Ebxml2Message instance represents the received message
	 *        as ebxml version 2.0.
	 */
	public EbxmlPongMsg (Message receivedMessage, Ebxml2Message receivedEbxmlMessage) {
		super(receivedMessage, receivedEbxmlMessage);
	}

	/**
	 * Gets the PongMessage which needs to be sent back to an application.
	 * 
	 * @return the CC protocol Message.
	 * @throws SOAPException defined by the SOAP-API.
	 * @throws IOException handle IO issues. 
	 */
	public Message getPongMessage() throws SOAPException, IOException {
		
		return createPongMessage();
	}

	/**
	 * Create a PongMessage with/without header elements not marked MustUnderstand.
	 * 
	 * @return the CC protocol Message.
	 * @throws SOAPException defined by the SOAP-API.
	 * @throws IOException handle IO issues. 
	 */
	protected Message createPongMessage() throws SOAPException, IOException {
		
		// The ebXML pong is built from the received ebXML message, and its generated id is copied
		// into the MessageId metadata below.
		Ebxml2Message pongMsg = 
		  EbxmlMessageBuilder.createPongMessage(receivedEbxmlMessage);
		
		// determine if KeyInfo should be included for signatures
		pongMsg.setIncludeKeyInfo(includeKeyInfo);
		
		Message message = new Message(null);
		
		message.setMetadata("DocumentType", 
		  "Pong");
	
		initializeSignalMessage(message);
		setSignalMessageMetadata(message, pongMsg);
	
		// Extra headers go onto the ebXML pong before it is written out at the end.
		addAdditionalHeaders(pongMsg);
		
		message.setType(2);
		message.setContentMimeType("text/xml");
		
		// Sender and receiver party ids are swapped so the pong is addressed back to the
		// originator. Routing ids are swapped the same way.
		message.setSenderPartyId(receivedMessage.getReceiverPartyId());
		message.setReceiverPartyId(receivedMessage.getSenderPartyId());
	
		message.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
		message.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
	
		// set_in_reply_to_RefToMessageId
		message.setRefToMessage(receivedMessage);
		
		message.setMetadata("ebXML.SignalType",
		  "ebXML.Pong");
		
		message.setMetadata("ebXML.MshSignalType",
		  "ebXML.AsyncMshSignal");	
	
		message.setMetadata("Service", 
		  "urn:oasis:names:tc:ebxml-msg:service");
		
		message.setMetadata("Action", 
		  "Pong");
		message.setMetadata("MessageId", 
		  pongMsg.getMessageId());
		// This records the action of the received message, while Action itself stays "Pong".
		message.setMetadata("ebXML.ReceiveAction",
		  receivedEbxmlMessage.getAction());
		
		setSyncReplyMetadata(message);	
		
		// This is called last so it sees every header and metadata value set above.
		writeSignalMessage(message, pongMsg);
		
		return message;	
	}
}
