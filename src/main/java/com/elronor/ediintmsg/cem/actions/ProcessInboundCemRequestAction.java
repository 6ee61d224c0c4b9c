/*
 * Handles an inbound EDIINT CEM request as the last step of its rule path. It returns early if the
 * message is already rejected and takes a cluster token tied to the current persistence
 * transaction. It then parses the content into a request and publishes a received event. Next it
 * validates and persists the trust requests through a ReceivedEdiintCemRequest and marks the
 * payload delivered. Every normal return hands back an empty context array, so no later rule sees
 * this message.
 */
package com.elronor.ediintmsg.cem.actions;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.ediintmsg.cem.EdiintCemDocument;
import com.elronor.ediintmsg.cem.EdiintCemRequest;
import com.elronor.ediintmsg.cem.EdiintCemRequestDoc;
import com.elronor.ediintmsg.cem.processing.ReceivedEdiintCemRequest;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Rule action that parses an inbound EDIINT CEM Request, publishes a
 * request-received event, validates and persists its trust requests and
 * marks the message payload as delivered.
 * 
 * @see com.elronor.ediintmsg.cem.actions.IdentifyEdiintCemMessagesAction
 * @see com.elronor.ediintmsg.cem.actions.ProcessInboundCemResponseAction
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProcessInboundCemRequestAction extends Action {
	private static final Logger logger = Logger.getLogger(
	  "com.elronor.ediintmsg.cem.actions." +
	  "ProcessInboundCemRequestAction");
	
	/**
	 * {@inheritDoc}
	 */
	protected MessageContext[] doAction(MessageContext context)
	  throws ActionException {
		Message message = context.getMessage();
		
		if ( message.isRejected() ) {
			// nothing to do here
			return new MessageContext[0] ;
		}
		
		// The token is taken before parsing or persisting, using a handle built from the current
		// entity manager, so the work below runs while that token is held.
		TokenManager aMgr = TokenManager.getInstance();
		aMgr.getToken("CertExchangeProcessing", new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
		
		if (logger.isDebugEnabled()) {
			logger.debug("Processing inbound EDIINT CEM request for message " +
			  "with coreId=" + message.getCoreId() + ", " +
			  "messageId=" + message.getCurrentMessageId() + ", " +
			  "documentClass=" + message.getDocumentClass());
		}


		EdiintCemRequest request = getRequest(message);
		// getRequest rejects the message and returns null when parsing fails, so this second
		// rejection check keeps a null request from reaching ReceivedEdiintCemRequest.
		if ( message.isRejected() ) {
			// nothing to do here
			return new MessageContext[0] ;
		}
		
		message.getSenderParty().refresh();
		
		ReceivedEdiintCemRequest receivedRequest =
		  new ReceivedEdiintCemRequest(message, request);

		// The event is published before validation and persistence, so it fires for every parsed
		// request whatever those steps later do.
		Event.publish(EventType.CertExchange_Request_Received,
		  request.getExtendedEventContent());
		
		receivedRequest.validateTrustRequests();
		receivedRequest.persist();
					
        // A refused state transition is only logged; the request has already been persisted and
        // the method still ends processing normally.
        try {
          Message.setDeliveredState(message.getIdentity(),
            message.getCoreId(),
            EventType.Messaging_Message_PayloadDelivered, false);
        } catch (IllegalStateTransitionException e1) {
          logger.error("ProcessInboundCemRequestAction doAction caught "
              + "IllegalStateTransitionException: " + e1.getMessage());
        }

		// Do not continue processing this message
		return new MessageContext[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public Object copy() {
		Object theCopy = new ProcessInboundCemRequestAction();
		this.copyInto(theCopy);
		return theCopy;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void copyInto(Object theCopy) {
		// A null target is ignored rather than passed to the superclass copy.
		if (theCopy == null) {
			return;
		}
		super.copyInto(theCopy);
	}	
	
	/**
	 * Parse the document into an EdiintCemRequest
	 */
	protected EdiintCemRequest getRequest(Message message)
	  throws ActionException {
		// Fails in two different ways: a document of the wrong type throws ActionException, while
		// a parse error rejects the message and returns null instead of throwing.
		try {			
			EdiintCemDocument cemDoc =
			  EdiintCemDocument.getInstance(message.getContent());
			
			// Verify the document type
			if (!(cemDoc instanceof EdiintCemRequestDoc)) {
				String error = "Expected EDIINT CEM Request document, " +
				  "but got a " + cemDoc.getClass().getName();
				logger.error(error);
				throw new ActionException(error);
			}
			
			// The fields are filled from the parsed XML before the request object wraps the
			// document.
			cemDoc.populateFields();
			return new EdiintCemRequest((EdiintCemRequestDoc) cemDoc);
			
		} catch (DocumentException de) {
			String error = "An error occurred while trying to parse an " +
			  "EDIINT CEM Request";
			logger.error(error, de);
			
			message.reject(EventType.CertExchange_Message_Failed,
			  new ExtendedEventContent("Error", error + ": " + 
			  de.getMessage()));
		}
		
		return null;
	}
}
