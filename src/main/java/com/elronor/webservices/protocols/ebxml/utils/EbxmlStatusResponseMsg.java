package com.elronor.webservices.protocols.ebxml.utils;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;

import java.io.IOException;

import javax.xml.soap.SOAPException;

/**
 * Create a StatusResponseMessage with/without header elements 
 * not marked MustUnderstand to be sent back to an application.
 */
public class EbxmlStatusResponseMsg extends AbstractSignalMsg {

	/**
	 * Creates an instance of this class.
	 * 
	 * @param receivedMessage the CC protocol message.
	 * @param receivedEbxmlMessage the Ebxml2Message instance represents the received message
	 *        as ebxml version 2.0.
	 */
	public EbxmlStatusResponseMsg(Message receivedMessage, Ebxml2Message receivedEbxmlMessage) {
		super(receivedMessage, receivedEbxmlMessage);
	}

	/**
	 * Gets the StatusResponseMessage which needs to be sent back to an application.
	 * 
	 * @return the CC protocol Message.
	 * @throws SOAPException defined by the SOAP-API.
	 * @throws IOException handle IO issues. 
	 */
	public Message getStatusResponseMessage() throws SOAPException, IOException {
		
		return createStatusResponseMessage();
	}

	/**
	 * Create a StatusResponseMessage with/without header elements not marked MustUnderstand.
	 * 
	 * @return the CC protocol Message.
	 * @throws SOAPException defined by the SOAP-API.
	 * @throws IOException handle IO issues. 
	 */
	private Message createStatusResponseMessage() throws SOAPException, IOException {
		
		// The ebXML status response is built from the received ebXML message, and its generated id
		// becomes the MessageId metadata below.
		Ebxml2Message statusRespMsg = 
		  EbxmlMessageBuilder.createStatusResponseMessage(receivedEbxmlMessage);
		
		// determine if KeyInfo should be included for signatures
		statusRespMsg.setIncludeKeyInfo(includeKeyInfo);
		
		Message message = new Message(null);
		
		message.setMetadata("DocumentType", 
		  "StatusResponse");
	
		initializeSignalMessage(message);
		setSignalMessageMetadata(message, statusRespMsg);
	
		// Extra headers must be added to the ebXML response before it is written at the end.
		addAdditionalHeaders(statusRespMsg);
		
		message.setType(2);
		message.setContentMimeType("text/xml");
		
		// Party ids are swapped so the response goes back to the original sender. Routing ids
		// below are swapped likewise.
		message.setSenderPartyId(receivedMessage.getReceiverPartyId());
		message.setReceiverPartyId(receivedMessage.getSenderPartyId());
		
		message.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
		message.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
	
		// set_in_reply_to_RefToMessageId 
		message.setRefToMessage(receivedMessage);
		
		
		message.setMetadata("ebXML.SignalType",
		  "ebXML.StatusResponse");
		
		message.setMetadata("ebXML.MshSignalType",
		  "ebXML.AsyncMshSignal");	
	
		message.setMetadata("Service", 
		  "urn:oasis:names:tc:ebxml-msg:service");
		
		message.setMetadata("Action", 
		  "StatusResponse");
		message.setMetadata("MessageId", 
		  statusRespMsg.getMessageId());
					
		// This keeps the action of the received message, while Action is always "StatusResponse".
		message.setMetadata("ebXML.ReceiveAction",
		  receivedEbxmlMessage.getAction());
		
		setSyncReplyMetadata(message);	
		
		// This runs last, after every header and metadata value is in place on both messages.
		writeSignalMessage(message, statusRespMsg);
		
		return message;	
	}
}
