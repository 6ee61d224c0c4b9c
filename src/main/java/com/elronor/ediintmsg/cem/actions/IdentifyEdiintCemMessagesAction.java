package com.elronor.ediintmsg.cem.actions;

import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.ediintmsg.cem.EdiintCemDocument;
import com.elronor.ediintmsg.cem.EdiintCemRequestDoc;
import com.elronor.ediintmsg.cem.EdiintCemResponseDoc;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Rule action that inspects inbound messages to determine if they are EDIINT CEM
 * documents.
 * <p>
 * If applicable, this action identifies the message as an EDIINT CEM Request
 * or Response, and sets a message metadata entry as a tag for the type:
 *      <ul>
 *      <li>ediint.cem.InboundRequest</li>
 *      <li>ediint.cem.OutboundRequest</li>
 *      <li>ediint.cem.InboundResponse</li>
 *      <li>ediint.cem.OutboundResponse</li> 
 *      </ul>
 * </p>
 * @see com.elronor.ediintmsg.cem.actions.ProcessInboundCemRequestAction
 * @see com.elronor.ediintmsg.cem.actions.ProcessInboundCemResponseAction
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class IdentifyEdiintCemMessagesAction extends Action {
	private static final Logger logger = Logger.getLogger(
	  "com.elronor.ediintmsg.cem.actions.IdentifyEdiintCemMessagesAction");
	  
	/**
	 * {@inheritDoc}
	 */
	protected MessageContext[] doAction(MessageContext context)
	  throws ActionException {
		Message message = context.getMessage();
		// A hosted receiver means this node receives the document, so the tag is Inbound; any
		// other receiver gives Outbound.
		boolean localReceiver = (message.getReceiverParty()
		  instanceof HostedParty);
		
		// Parse the document
		if ("application/ediint-cert-exchange+xml"
		  .equalsIgnoreCase(message.getContentMimeType())) {		  	
			if (logger.isDebugEnabled()) {
				logger.debug("Identifying EDIINT CEM document type for " +
				  "message with coreId=" + message.getCoreId() + "and " + 
				  "messageId=" + message.getCurrentMessageId() + " with " +
				  ((localReceiver) ? "local" : "remote") + " receiver " +
				  message.getReceiverParty().getPartyName());
			}
			
			try {

				EdiintCemDocument cemDoc;
				// docType stays null for an unexpected document class, so no metadata tag is set
				// in that case.
				String docType = null;							
				cemDoc = EdiintCemDocument.getInstance(message.getContent());
				
				// If it is a CEM Request document, tag it as a request
				if (cemDoc instanceof EdiintCemRequestDoc) {
					message.setDocumentClass("EDIINT-CEM-Request");
					docType = (localReceiver) ? "ediint.cem.InboundRequest" :
												 "ediint.cem.OutboundRequest";
				}
				
				// If it is a CEM Response document, tag it as a response
				else if (cemDoc instanceof EdiintCemResponseDoc) {
					message.setDocumentClass("EDIINT-CEM-Response");
					docType = (localReceiver) ? "ediint.cem.InboundResponse" :
												"ediint.cem.OutboundResponse";
				}
				
				// Something weird happened; what kind of document was it?
				else {
					// The message is rejected as invalid, but the method still returns the context
					// rather than throwing.
					String error = "Message " + message.getCoreId() + " " +
					  "contained unexpected class of EDIINT CEM document: " +
					  cemDoc.getClass().getName();
					
					logger.error(error);
					message.reject(EventType.CertExchange_Message_Invalid,
					  new ExtendedEventContent("Error", error));
				}
				
				if (docType != null) {
					// The tag name itself is the metadata key; the value is always "true".
					message.setMetadata(docType, "true");
					if (logger.isDebugEnabled()) {
						logger.debug("Identified " + docType + " for " +
						  "message with coreId=" + message.getCoreId() + ", " +
						  "messageId=" + message.getCurrentMessageId() + ", " +
						  "documentClass=" + message.getDocumentClass());
					}												
				}

			}
			
			// If there was any error parsing the document, reject it
			catch (DocumentException de) {
				String error = "An error occurred while trying to " +
				  "recognize an EDIINT CEM document for message " +
				  message.getCoreId();
				logger.error(error, de);
				
				// The raw content is read a second time only for debug output; an IOException is
				// ignored because the dump is diagnostic only.
				if (logger.isDebugEnabled()) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						message.getContent().writeTo(baos);
						baos.close();
						logger.debug("Offending document:\r\n" +
						  new String(baos.toByteArray()));
					} catch (IOException ioe) {
						;
					}					
				}
				
				// Parse failures are rejected with the Failed event, unlike an unexpected document
				// class, which uses Invalid.
				message.reject(EventType.CertExchange_Message_Failed,
				  new ExtendedEventContent("Error", error + ": " + 
				  de.getMessage()));								
			}
		}
		
		// Return the message context unchanged
		return new MessageContext[] {context};	
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object copy() {
		// The new instance gets this action's base-class state through copyInto.
		Object theCopy = new IdentifyEdiintCemMessagesAction();
		this.copyInto(theCopy);
		return theCopy;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void copyInto(Object theCopy) {
		// A null target is ignored silently.
		if (theCopy == null) {
			return;
		}
		super.copyInto(theCopy);
	}	
	
	/**
	 * Prefers the party found by the receiver routing id. Falls back to the message's receiver
	 * party when there is no routing id, the lookup fails or finds nothing, or it finds that same
	 * party.
	 */
	private Party getReceiver(Message message) {
		Party receiver = message.getReceiverParty();
		Party routeToParty = null;
		RoutingId routingId = message.getReceiverRoutingId();
		
		if (routingId != null) {
			try {
				routeToParty = PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
			} catch (PartyManagerException e) {
				// Ignored; falls back to the message's receiver party
			}
		}
		
		if (routeToParty == null) {
			return receiver;
		} else if (receiver.getId().equals(routeToParty.getId())) {
			return receiver;
		} else {
			return routeToParty;
		}
	} //getReceiver

}
