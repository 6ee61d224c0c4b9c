package com.elronor.webservices.protocols.ws2;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.collaboration.parsers.xml.XmlParser;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.AbstractWSProtocolReceiver;
import com.elronor.webservices.protocols.FaultProcessedException;
import com.elronor.webservices.protocols.ReceiveProcessingCompletedException;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;
import com.elronor.webservices.protocols.ws2.axis2.soap.MessageParser;
import com.elronor.webservices.protocols.ws2.axis2.soap.SOAPFaultBuilderFactory;
import com.elronor.webservices.protocols.ws2.util.EncryptionAlgorithmHolder;
import com.elronor.webservices.protocols.ws2.util.EncryptionCertificateHolder;
import com.elronor.webservices.protocols.ws2.util.Util;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.attachments.CachedFileDataSource;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.engine.Handler;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.jaxen.JaxenException;

public class WSProtocolReceiver extends AbstractWSProtocolReceiver {
	
	private static final Logger logger = Logger.getLogger(WSProtocolReceiver.class);
	
	private MessageContext msgContext;			//SOAP Message
	private InternetHeaders headers;			//Headers that came in with the receive
	private boolean soapVersion11 = true;		//version of the incoming SOAP message
	private int numPayloads = 0;				//number of payloads that have been extracted
	
	/**
	 * Read once when the class loads. Changing the tuning parameter takes effect only in a new
	 * class load.
	 */
	private static final boolean ALLOW_EMPTY_SOAP_BODY = TuningParameters.getInstance().getBoolean("ws.allowEmptySOAPBody", true);


	/**
	 * Constructor for WSProtocolReceiver.  Creates <code>WSProtocolReceiver</code> object
	 * with the <code>webservices</code> protocol and version 1.0
	 */
	public WSProtocolReceiver() {
		super("webservices", "1.0");
	}
	
	/**
	 * Constructor for WSProtocolReceiver.  Creates <code>WSProtocolReceiver</code> object
	 * with the given protocol and version.
	 * @param businessProtocolType business protocol type
	 * @param businessProtocolVersion business protocol version
	 */
	public WSProtocolReceiver(String businessProtocolType, String businessProtocolVersion) {
		super(businessProtocolType, businessProtocolVersion);
	}

	/**
	 * Handle the contents of a <code>Message</code> and turn them into a set of 
	 * <code>Messages</code> for consumption by the trading engine.
	 * @param message the <code>Message</code> to be processed
	 * @return array of <code>Message</code> objects for consumption by the trading engine
	 */
	@Override
	public Message[] receive(Message message) {
		
		if(logger.isDebugEnabled()) {
			logger.debug("WSProtocolReceiver starting Message receive");
		}
		receivedMessage = message;

		// results always starts with the received message. Payload children and any synchronous
		// response are appended after it, and isRejectedWithNoResponse depends on that position.
		List<Message> results = new ArrayList<Message>();
		results.add(receivedMessage);
		
		try {

			// The order is required. parseMessage creates msgContext, which handleSOAPFault reads.
			// setParties supplies the receiver party id that setPSE looks up. invokeAxis needs the
			// PSE.
			validateResponse();
			parseMessage();			//Parses the message
			handleSOAPFault();		//logic for handling SOAP faults
			setParties();			//sets the sender and receiver PartyID's
			setPSE();				//sets the PSE for the receiver party
			invokeAxis(results);
		} catch (UnrecoverableReceiveException ex) {
			logger.error("Error receiving SOAP Message", ex);
			receivedMessage.reject(ex.getEventType() != null ? ex.getEventType() : EventType.Messaging_Message_UnexpectedProcessingError,
					ex.getExtendedEventContent() != null ? ex.getExtendedEventContent() : new ExtendedEventContent("Error", ex.getMessage()));
			
		} catch (FaultProcessedException ex) {
			if (logger.isDebugEnabled())
				logger.debug("Received SOAP Fault message: " + ex.getMessage());
			
		} catch (ReceiveProcessingCompletedException ex) {
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage());
			
		} catch (AxisFault ex) {
			
			// ignored
			
		} finally {	
			// Closed on every path, including rejects and faults.
			StreamUtil.ensureClosed(contentSource);
			
			if(isRejectedWithNoResponse(results)) {
				if (logger.isDebugEnabled())
					logger.debug("Received SOAP Message was rejected, closing connection: " + receivedMessage.getMetadata("ConnectionId"));
				
				closeConnection(HttpResponseCode.INTERNAL_ERROR);
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("WSProtocolReceiver finished Message receive");
		}
		return results.toArray( new Message[results.size()]);
	}
	

	/**
	 * Parse the received SOAP message and handle parsing exceptions.
	 * @throws ReceiveProcessingCompletedException if there is an parse error receiving a response message
	 * @throws UnrecoverableReceiveException if there was an error parsing the message that cannot be recovered
	 * from
	 */
	private void parseMessage() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		try {

			receivedMessage.setReceiverPartyId( getReceiverPartyId());
			MessageParser messageParser = new MessageParser( receivedMessage);
			// Keeps a context that is already set on the field.
			if( null == msgContext) {			//Only create a context if one was not already supplied
				msgContext = new MessageContext();
			}
			messageParser.parseInboundMessage( msgContext);
			headers = messageParser.getHeaders();
			soapVersion11 = messageParser.isSoap11();
			
			receivedMessage.setMetadata("AxisMessageType", getWsMessageType());		//set type of ws message (response or request)
			
		} catch (Exception ex) {			
			handleParsingException(ex);
		}
	}
	
	
	/**
	 * If the received message refers to an earlier message, the receiver is the sender of that message.
	 * Otherwise the receiver is the owning Party of the Consumption ExchangePoint.
	 * @return PartyId of the receiver
	 */
	private PartyId getReceiverPartyId() {
		
		// A message that refers to an earlier one is addressed to that message's sender.
		if (receivedMessage.getRefToMessage() == null) {
			return receivedMessage.getConsumptionExchangePoint().getOwningParty() == null ? null :
				receivedMessage.getConsumptionExchangePoint().getOwningParty().getId();
		} else {
			return receivedMessage.getRefToMessage().getSenderPartyId();
		}
	}
	
	
	/**
	 * Sets the unpackaged <code>PSE</code> for the received SOAP message.
	 * @throws ReceiveProcessingCompletedException if there is an error determining the partyId or PSE
	 * @throws UnrecoverableReceiveException if there was an error that cannot be dealt with
	 */
	private void setPSE() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {
		
		try {
			
			//integration points do not require a config.
			if (receivedMessage.getConsumptionExchangePoint().isIntegration()) {
				return;
			}

			// Get PSE from the receiver party.
			LocalParty receiver = (LocalParty)receivedMessage.getReceiverParty();
			// Falls back to a party lookup by id when the message has no receiver party object.
			if (receiver == null) {
				receiver = (LocalParty) PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getReceiverPartyId());
			}
			if (receiver == null) {
				throw new PartyManagerException("LocalParty " + receivedMessage.getReceiverRoutingId() + " does not exist");
			}
			pse = PSE.getInstance(receiver.getPseId());
			
		} catch (PartyManagerException ex) {	
			sendSOAPFault(handlePartyManagerException(receivedMessage, ex));
			throw new ReceiveProcessingCompletedException("Could not set PSE for received SOAP message " +
					"Party information, receive processing complete", ex);
			
		} catch (CertificateManagementException e) {	
			sendSOAPFault(handleCertificateManagementException(receivedMessage, e));
			throw new ReceiveProcessingCompletedException("Could not set PSE for received SOAP message " +
					"Party information, receive processing complete", e);		
		}
	}
	
	
	/**
	 * Runs the Axis handler chain, then the security and sender checks, then splits out payloads
	 * and replies. The order matters: the checks need the sender that Axis or WS-Addressing may
	 * supply, and payload handling needs the thread-local encryption data that Axis fills. Because
	 * handleException always throws, a failing check ends this method before any payload is
	 * extracted.
	 */
	private void invokeAxis(List<Message> results) 
			throws ReceiveProcessingCompletedException, UnrecoverableReceiveException, AxisFault {
		
		try {
			
			// buildUnpackagedState reads EncryptionCertificateHolder and EncryptionAlgorithmHolder
			// later on. Clearing them before AxisEngine.receive keeps values left on this thread
			// by an earlier message out of this message's state.
			resetThreadLocalStorage();	//cleanup any stale ThreadLocal content
			
			MessageContext.setCurrentMessageContext(msgContext);
			
			if (logger.isDebugEnabled()) 
				logger.debug("Calling AxisEngine.receive() with " + msgContext);
			Handler.InvocationResponse response = AxisEngine.receive(msgContext);
			
			// Sender may not be known yet; reevaluate it before the username token / security checks.
			if (receivedMessage.getSenderPartyId() == null) {
				setRoutingIdFromMessageContext();	//Setting this in the case of a WS-A request to get routing ID.
			}
			checkUsernameToken();
			checkSigningAuthentication();
			checkSenderExists();
			checkSecurity();

			if (logger.isDebugEnabled())
				logger.debug("AxisEngine.receive() returned response " + response);
			
		} catch (AxisFault ex) {
			// Gives the message a minimal unpackaged state before it is rejected, because the
			// handler chain failed before any state was built.
			setUnpackagedStateStateForErrors();
			handleException(ex, EventType.Messaging_Message_UnexpectedProcessingError, "Error occurred invoking the SOAPHandlerChain");
		}

		//If we were signed check that the signing certificate belongs to the sender
		wsCheckVerificationCertificate();
		
		// Axiom reads MIME parts lazily. Asking for all content IDs makes it consume the remaining
		// parts from the stream before payloads are handled.
		msgContext.getAttachmentMap().getAllContentIDs();		//return value is not used
		
		// Type 4 messages are delivered whole as application/xml. They get no body or attachment
		// splitting and no RM wait handling.
		if( receivedMessage.getType() == 4) {
			handleProtocolMsg();
				
		} else {

			//Examine the message for RM work, if there is work delay its delivery until a later time
			boolean wait = RMUtil.placeInWaitProcessing( msgContext);

			ArrayList<Message> resultsToProcess = new ArrayList<Message>();
			handlePayloads(msgContext, resultsToProcess);
			if( wait) {
				receivedMessage.transitionState( new WaitingProcessingState());
				//Let's make the child messages waiting processing also.
				for(Message message : resultsToProcess) {
					message.transitionState( new WaitingProcessingState());
				}
			} else {
				results.addAll(resultsToProcess);
			}
		}

		try {
			//Track our responses and reply directly as necessary.
			if( hasResponse(msgContext)) {
				results.add( getResponse( msgContext));
			} else {
				if (!isSynchronousResponseGeneratedInBackend() && !isSynchronousWSRMResponseGenerated()) {
					closeConnection(HttpResponseCode.OK);
				}
			}
		} catch (AxisFault ex) {
			handleException(ex, EventType.Messaging_Message_UnexpectedProcessingError, "Error occurred building response");
		}
		
	}
	
	
	/**
	 * Handles delivery of an ProtocolMessage.
	 */
	private void handleProtocolMsg() {

		receivedMessage.setContentMimeType("application/xml");

		String name = generateFilename( receivedMessage, "WSProtocolReceiver", null);
		receivedMessage.setConsumptionFilename(name);
		receivedMessage.setProductionFilename(name);
		populateSoapAction( receivedMessage, msgContext);
		UnpackagedMessageState state = buildUnpackagedState(receivedMessage);
		if(state != null) {
			receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
		}
	}


	/**
	 * Handle any body parts as well as any attachments.  These will all be added to the <code>Message</code>.
	 *
	 * @param msgContext
	 * @param results bucket of <code>Message</code> objects
	 * @throws ReceiveProcessingCompletedException if the message is accepted
	 * @throws UnrecoverableReceiveException if the message cannot be accepted
	 */
	private void handlePayloads( MessageContext msgContext, ArrayList<Message> results) 
			throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		try {

			if (shouldParseHeaderForMetadata(receivedMessage)) {
				parseHeaderForMetadata(receivedMessage, msgContext.getEnvelope());
			}
			
			if (shouldHandleSoapBody(receivedMessage, msgContext.getEnvelope())) {
				handleSoapBody(msgContext, results);
			}

			if(shouldHandleAttachments(receivedMessage, msgContext)) {
				handleAttachments( msgContext, results);
			}

			//Set the PayloadCount Metadata
			receivedMessage.setMetadata("PayloadCount", Integer.toString( numPayloads));

			//In cases where neither body nor attachments exist
			if (receivedMessage.getCurrentPackagingState() == null) {
				populateMessage(receivedMessage, msgContext);
			}

		} catch (SOAPException | IOException e) {
			handleException(e, EventType.Messaging_Message_UnexpectedProcessingError, "Error occurred extracting payload or attachments from SOAPMessage");
		}
	}


	/**
	 * Should parse element from header and set them as metadata on the internal message?
	 * @param message - internal message
	 * @return boolean where true indicates header should be parsed to find metadata to be associated with internal message
	 */
	private boolean shouldParseHeaderForMetadata(Message message) {

		boolean parseMetadata = getConsumptionBusinessProtocol().shouldParseMetadataFromHeader()
			&& !getConsumptionBusinessProtocol().getHeaderMetadataXPaths().isEmpty();

		if(logger.isDebugEnabled()) {
			logger.debug("shouldParseElementsAsMetadata: " + parseMetadata + " CoreId: " + message.getCoreId());
		}

		return parseMetadata;
	}


	/**
	 * Extract elements from the header of the SOAPMessage and set them as metadata on internal message.
	 * @param message - internal message
	 * @param soapEnvelope - soap envelope that contains the header to read
	 */
	private void parseHeaderForMetadata(Message message, SOAPEnvelope soapEnvelope) {

		// iterate the xpaths to find the content.
		for (String metadataLocation : getConsumptionBusinessProtocol().getHeaderMetadataXPaths()) {

			String diagnosticMsg = "";
			boolean warnMsg = false;		//do we need to log msg as a warning (otherwise debug)

			// need to initialize here in case value in SOAPHeader is blank and also to help keep track of when using first xpath result.
			String localName = null;
			String value = null;
			// Starts empty so that an XPath compile error falls into the no-value branch. Both
			// diagnostics are then logged together as a warning.
			List matchedItems = Collections.emptyList();

			try {

				AXIOMXPath xpathSelector = new AXIOMXPath(XmlParser.wildcardNamespace(metadataLocation));
				matchedItems = xpathSelector.selectNodes(soapEnvelope.getHeader());

			} catch (JaxenException e) {
				warnMsg = true;
				diagnosticMsg = e.getMessage() + "   ";
			}

			// Only the first match is used. Further matches only add a diagnostic.
			if (matchedItems.size() > 0) {
				if (matchedItems.size() > 1) {
					diagnosticMsg = "Found more than one match for xpath " + metadataLocation + ", using first occurrence." + "   ";
				}

				if (matchedItems.get(0) instanceof OMElement) {
					// used when xpath points to element and not attribute.
					localName = ((OMElement) matchedItems.get(0)).getLocalName();
					value = ((OMElement) matchedItems.get(0)).getText();
				}
				else if (matchedItems.get(0) instanceof OMAttribute) {
					// used when xpath points to attribute and not element.
					localName = ((OMAttribute) matchedItems.get(0)).getLocalName();
					value = ((OMAttribute) matchedItems.get(0)).getAttributeValue();
				}
				else {
					warnMsg = true;
					diagnosticMsg = diagnosticMsg + metadataLocation + " xpath resolved to unexpected xml element type:" + matchedItems.get(0).getClass().getName() + "   ";
				}
			}
			else {
				diagnosticMsg = diagnosticMsg + "No value resolved for xpath " + metadataLocation;
			}

			// log message
			if (!StringUtil.isNullEmptyOrBlank(diagnosticMsg)) {
				if (warnMsg) {      // something went wrong with parsing.
					logger.warn(diagnosticMsg);
				}
				else if (logger.isDebugEnabled()) {
					logger.debug(diagnosticMsg);
				}
			}

			// set the value on the message
			if (!StringUtil.isNullEmptyOrBlank(localName) && value != null) {  // we have a value to set as metadata
				message.setMetadata("ws" + localName, value);
				if (logger.isDebugEnabled()) {
					logger.debug(metadataLocation + " xpath successful, metadata set: " + "ws" + localName + "=" + value);
				}
			}
		}
	}


	/**
	 * Checks to see if we should handle the SoapBody of a received Message or not.
	 * @param message - received message
	 * @param soapEnvelope - soap message to check for soap body
	 * @return boolean indicating if soap body exist
	 */
	private boolean shouldHandleSoapBody(Message message, SOAPEnvelope soapEnvelope) {

		boolean shouldHandle = hasSoapBody(soapEnvelope) && shouldIntegrateSoapBody(message);

		if(logger.isDebugEnabled()) {
			logger.debug("ShouldHandleSoapBody: " + shouldHandle + " CoreId: " + message.getCoreId());
		}

		return shouldHandle;
	}


	/**
	 * Does the SOAP Envelope have a SOAP body?
	 * @param soapEnvelope - object to query
	 */
	private boolean hasSoapBody(SOAPEnvelope soapEnvelope) {

		boolean hasBody;
		// ALLOW_EMPTY_SOAP_BODY defaults to true, so an empty <Body/> counts as a body. When it is
		// false, at least one child element is required.
		if(ALLOW_EMPTY_SOAP_BODY) {
			hasBody = soapEnvelope.getBody() != null;
		} else {
			hasBody = soapEnvelope.getBody() != null && soapEnvelope.getBody().getChildElements().hasNext();
		}

		if(logger.isDebugEnabled()) {
			if(hasBody && !soapEnvelope.getBody().getChildElements().hasNext()) {
				logger.debug("hasSoapBody: body element found with no children. CoreId: " + receivedMessage.getCoreId());
			} else {
				logger.debug("hasSoapBody: " + hasBody + " CoreId: " + receivedMessage.getCoreId());
			}
		}

		return hasBody;
	}


	/**
	 * Checks to see if we should integrate with the Soap body of a SOAP message.
	 * @return boolean indicating if we should integrate with the SOAPBody
	 */
	private boolean shouldIntegrateSoapBody(Message message) {

		boolean integrate = getConsumptionBusinessProtocol().shouldIntegrateBody();

		if(logger.isDebugEnabled()) {
			logger.debug("shouldIntegrateSoapBody: " + integrate + " CoreId: " + message.getCoreId());
		}

		return integrate;
	}


	/**
	 * Extract the SoapBody.
	 * @param msgContext - Axis MessageContext
	 * @param results storage place for all Messages
	 * @throws SOAPException
	 * @throws IOException
	 */
	private void handleSoapBody(MessageContext msgContext, ArrayList<Message> results) throws SOAPException, IOException {

		Message originalMessage = receivedMessage.getRefToMessage();
		// When the request this answers was marked SOAPHeaderAndBody, the whole envelope becomes
		// the single payload instead of the body children.
		if (originalMessage != null && "SOAPHeaderAndBody".equals(receivedMessage.getRefToMessage().getMetadata("ws.BodyType"))) {
			populateMessage(receivedMessage, msgContext, msgContext.getEnvelope());
			results.add(receivedMessage);
			numPayloads++;
		} else {
			SOAPBody soapBody = msgContext.getEnvelope().getBody();
			Iterator iterator = soapBody.getChildElements();

			int bodyChildElementsFound = 0;
			while (iterator.hasNext()) {
				// Get a child Message to populate.  0th call through this gets the parent, all other calls clone the parent
				Message payload = (numPayloads == 0) ? receivedMessage : receivedMessage.copy(false);

				populateMessage(payload, msgContext, (OMElement) iterator.next());
				if(payload != receivedMessage) {			//Dont add ourselve as a child!
					receivedMessage.addChildMessage(payload);
					results.add(payload);
				}
				numPayloads++;
				bodyChildElementsFound += 1;
			}

			//case where the body element contains no payload element (allowed by default)
			if (bodyChildElementsFound == 0 && ALLOW_EMPTY_SOAP_BODY) {
				if (logger.isDebugEnabled()) {
					logger.debug("Soap envelope body element is empty, message content will be empty.");
				}

				//setting empty virtual data content
				receivedMessage.setContent(new VirtualData());

				populateMessage(receivedMessage, msgContext);
				numPayloads++;
			}
		}
	}


	/**
	 * Should we handle attachments?
	 * @param message - received message object
	 * @param msgContext - SOAP Context object
	 * @return boolean indicating if attachments should be handled
	 */
	private boolean shouldHandleAttachments(Message message, MessageContext msgContext) {

		boolean handle = hasAttachments(msgContext) && shouldIntegrateAttachements(message);

		if(logger.isDebugEnabled()) {
			logger.debug("shouldHandleAttachments: " + handle + " CoreId: " + message.getCoreId());
		}

		return handle;
	}


	/**
	 * Does the msgContext have attachments?
	 * @param msgContext - SOAP Context from which to extract the attachments
	 * @return boolean indicating if attachments exist in SOAPMessage
	 */
	private boolean hasAttachments(MessageContext msgContext) {

		// A single content ID passes this test but yields no payload, because handleAttachments
		// skips the first ID.
		boolean hasAttach = msgContext.getAttachmentMap() != null
				&& msgContext.getAttachmentMap().getAllContentIDs() != null
				&& msgContext.getAttachmentMap().getAllContentIDs().length > 0;

		if(logger.isDebugEnabled()) {
			logger.debug("hasAttachments: " + hasAttach + " CoreId: " + receivedMessage.getCoreId());
		}

		return hasAttach;
	}


	/**
	 * Should we integrate with the attachements?
	 * @param message - internal message object
	 * @return boolean indicating if we should attachments
	 */
	private boolean shouldIntegrateAttachements(Message message) {

		boolean integrate = getConsumptionBusinessProtocol().shouldIntegrateAttachments();

		if(logger.isDebugEnabled()) {
			logger.debug("shouldIntegrateAttachements: " + integrate + " CoreId: " + message.getCoreId());
		}

		return integrate;
	}


	/**
	 * Extract all MIME parts in the message.
	 * @param msgContext - Axis message context.
	 * @param results - storage place for all Message
	 * @throws IOException
	 * @throws SOAPException
	 */
	private void handleAttachments(MessageContext msgContext, ArrayList<Message> results) throws IOException, SOAPException {

		Attachments attachmentMap = msgContext.getAttachmentMap();

		//if MTOM is enabled all attachments will have this content-type so we must ignore
		if(attachmentMap.getAttachmentSpecType().equals("application/xop+xml")) {
			return;
		}

		String[] contentIds = attachmentMap.getAllContentIDs();
		boolean firstAttachment = true;

		for (String contentId : contentIds) {

			//Since we do not want to include the 0th Attachment in this list
			if (firstAttachment) {
				firstAttachment = false;

			} else {
				// Get a child Message to populate.  0th call through this gets the parent, all other calls clone the parent
				Message payload = (numPayloads == 0) ? receivedMessage : receivedMessage.copy(false);

				populateMessage(payload, msgContext, attachmentMap.getDataHandler(contentId));
				if(payload != receivedMessage) {			//Dont add ourselve as a child!
					receivedMessage.addChildMessage(payload);
					results.add(payload);
				}
				numPayloads++;
			}
		}
		// Runs only after every attachment has been copied into VirtualData by populateMessage. It
		// covers all IDs, including the skipped first one. It is not reached if populateMessage
		// throws.
		deleteBackingFiles(contentIds, attachmentMap);
	}

	/**
	 * delete FileDataSource backing files
	 * @param contentIds names
	 * @param attachmentMap attachment map
	 */
	private void deleteBackingFiles(String[] contentIds, Attachments attachmentMap) {
		for (String contentId : contentIds) {
			if(attachmentMap.getDataHandler(contentId).getDataSource() instanceof CachedFileDataSource)	{
				File cachedFile = ((CachedFileDataSource)attachmentMap.getDataHandler(contentId).getDataSource()).getFile();
				if(cachedFile.exists()) {
					boolean deleteResult = cachedFile.delete();
					if (!deleteResult) {
						logger.error("Could not delete file");
					}
				}
			}
		}
	}


	/**
	 * populateMessage for the case where there is no payload element.
	 * @param payload
	 */
	private void populateMessage(Message payload, MessageContext msgContext) {

		payload.setType( 1);
		String name = generateFilename( payload, "WSProtocolReceiver", null);
		payload.setConsumptionFilename(name);
		payload.setProductionFilename(name);
		populateSoapAction( payload, msgContext);

		UnpackagedMessageState state = buildUnpackagedState(payload);
		if(state != null) {
			payload.setUnpackagedState(state, payload.getContent());
		}
	}


	/**
	 * Populates a <code>Message</code> with the content of the <code>OMElement</code>.  The contents of the 
	 * <code>OMElement</code> are converted to a <code>VirtualData</code>.
	 * @param payload the <code>Message</code> the content will be added to
	 * @param msgContext the SOAPMessage that was received
	 * @param element the <code>OMElement</code> containing the content
	 * @throws IOException if there was an IO error converting the contents of the <code>OMElement</code>
	 * to <code>VirtualData</code>
	 */
	private void populateMessage(Message payload, MessageContext msgContext, OMElement element) throws IOException {

		payload.setType( 1);
		payload.setContentMimeType("application/xml");
		String name = generateFilename( payload, "WSProtocolReceiver", null);
		payload.setConsumptionFilename(name);
		payload.setProductionFilename(name);
		populateSoapAction( payload, msgContext);
		// Serialized before the state is built. If the message already has a packaging state, the
		// content is set directly instead of through a new state.
		VirtualData payloadContent = serializeXml(element);
		UnpackagedMessageState state = buildUnpackagedState(payload);
		if (state == null) {
			payload.setContent(payloadContent);
		} else {	
			payload.setUnpackagedState(state, payloadContent);
		}
	}


	/**
	 * Serializes an elements XML into a VirtualData. 
	 * @param element
	 * @throws IOException
	 */
	private VirtualData serializeXml(OMElement element) throws IOException {

		VirtualData data = new VirtualData();
		try {
			VirtualDataOutputStream out = new VirtualDataOutputStream(data);
			element.serialize(out);
		} catch (Exception e) {
			throw new IOException(e.toString(), e);
		}
		return data;
	}


	/**
	 * Popules a <code>Message</code> with the content of the <code>DataHandler</code>.  The content
	 * is converted to <code>VirtualData</code>.
	 *
	 * @param payload the <code>Message</code> recieving the content
	 * @param msgContext the SOAPMessage containing the <code>AttachmentPart</code>
	 * @param dataHandler the <code>DataHandler</code> for the AttachmentPart
	 * @throws SOAPException if there is an error getting the Content-Id or content-type of the attachment
	 * @throws IOException if there is an error containing the content
	 */
	private void populateMessage(Message payload, MessageContext msgContext, DataHandler dataHandler) throws SOAPException, IOException {

		InputStream in = dataHandler.getInputStream();

		// The attachment stream is copied into VirtualData before it is closed below. A failure
		// while closing is only logged.
		VirtualData payloadContent;
		try {
			payloadContent = new VirtualData(in);
		} finally {
			StreamUtil.ensureClosed(in);
		}

		payload.setType( 1);
		payload.setContentMimeType( getContentMimeType(dataHandler.getContentType()));

		String name = getConsumptionFilename(dataHandler, payload);
		payload.setConsumptionFilename(name);
		payload.setProductionFilename(name);

		populateSoapAction( payload, msgContext);
		UnpackagedMessageState state = buildUnpackagedState(payload);
		if (state == null) {
			payload.setContent(payloadContent);
		} else {	
			payload.setUnpackagedState(state, payloadContent);
		}		
	}

	/**
	 * Returns the mime type portion of an attachments content type.
	 * @param contentType the mime type header from the <code>AttachmentPart</code>
	 * @return the mime type portion of the attachments content type
	 */
	private String getContentMimeType(String contentType) {

		try {
			// Keeps only type/subtype. For example, "text/xml; charset=UTF-8" becomes "text/xml".
			// If the value cannot be parsed, it is returned unchanged.
			ContentType ct = new ContentType(contentType);
			contentType = ct.getPrimaryType() + "/" + ct.getSubType();
		} catch (ParseException ex) {
			logger.error("getContentMimeType cannot parse AttachmentPart Content-Type: " + contentType + ", error: " + ex.getMessage());
		}
		return contentType;
	}

	/**
	 * Retrieve original filename specified in message or generate a new one if not present.
	 * @param dataHandler
	 * @param payload
	 */
	protected String getConsumptionFilename(DataHandler dataHandler, Message payload) {

		// Uses the filename the sender gave the part. A name that is null, empty or blank is
		// replaced by a generated one.
		String filename = dataHandler.getDataSource().getName();
		if( StringUtil.isNullEmptyOrBlank(filename)) {
			filename = generateFilename(payload, "WSProtocolReceiver", null);
			if (logger.isDebugEnabled()) {
				logger.debug("Generated consumption filename: " + filename);
			}
		}
		return filename;
	}

	/**
	 * Builds the <code>UnpackagedMessageState</code> for the <code>Message</code>.
	 *
	 * @param payload the <code>Message</code> to build the state for
	 * @return the <code>UnpackagedMessageState</code> or <code>null</code> if already set
	 */
	private UnpackagedMessageState buildUnpackagedState(Message payload) {
		// Returns null when a packaging state already exists. Callers then set content directly,
		// so an existing state is never replaced.
		if (payload.getCurrentPackagingState() != null) {
			return null;
		}

		UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
		state.setMessagingProtocol("webservices", "1.0");
		// Encryption details come from thread-local values set during this message's Axis
		// processing. Signature details come from msgContext.
		state.setEncryptionInfo(getEncryptionCertificateId(), getEncryptionAlgorithm(), getEncryptionStrength());
		state.setSignatureInfo(getSigningCertificateId(), getDigestAlgorithm());
		return state;
	}

	/**
	 * Returns the <code>CertificateId</code> that was used for encryption.
	 * @return <code>CertificateId</code> that was used for encryption
	 */
	private String getEncryptionCertificateId() {
		return EncryptionCertificateHolder.get() == null ? null : EncryptionCertificateHolder.get().toString();
	}

	/**
	 * Returns the name of the encryption algorithm
	 * @return name of the encryption algorithm
	 */
	private String getEncryptionAlgorithm() {
		String encryptionAlgorithm = EncryptionAlgorithmHolder.get();
		return (encryptionAlgorithm == null) ? null :
				XmlencEncryptionAlgorithms.getEncryptionAlgorithm(encryptionAlgorithm).getAlgorithmIdentifier().getName();
	}

	/**
	 * Returns the encryption key length in bits for the algorithm
	 * @return the encryption key length in bits for the algorithm
	 */
	private int getEncryptionStrength() {
		// With no recorded algorithm, the strength is 0 and the algorithm name is null.
		return (EncryptionAlgorithmHolder.get() == null) ? 0 :
				Util.getEncryptionKeyLength(XmlencEncryptionAlgorithms.getEncryptionAlgorithm(
						EncryptionAlgorithmHolder.get()).getAlgorithmIdentifier());
	}

	/**
	 * Were we signed (have a CertificateId)
	 */
	private boolean wasSigned() {
		// A null or blank signing certificate id is treated as unsigned.
		return !StringUtil.isNullEmptyOrBlank(getSigningCertificateId());
	}

	/**
	 * Calls the MessageParser's method for getting the signing certificate id
	 * @return <code>String</code> representation of the <code>CertificateId</code> used to sign the message
	 */
	private String getSigningCertificateId() {
		return MessageParser.getSigningCertificateId(msgContext);
	}

	/**
	 * Calls the MessageParser's method for getting the signing Digest Algorithm
	 * @return <code>String</code> representation of the Digest Algorithm ie "http://www.w3.org/2000/09/xmldsig#sha1"
	 */
	private String getDigestAlgorithm() {
		return MessageParser.getDigestAlgorithm(msgContext);
	}

	/**
	 * Populates the <code>Message</code> with the <code>SOAPAction</code> value
	 * from the message context.
	 *
	 * @param message the message the value will be stored in
	 * @param msgContext the object containing the received SOAP Message
	 */
	private void populateSoapAction( Message message, MessageContext msgContext) {

		message.setMetadata("SOAPAction", msgContext.getSoapAction());
		if (logger.isDebugEnabled())
			logger.debug("SOAPAction Header for message " + message.getCoreId() + " " + msgContext.getSoapAction());
	}

	/**
	 * Returns the SOAP version of the SOAP message.  
	 * @return <tt>true</tt> if SOAP 1.1, <tt>false</tt> if SOAP 1.2.
	 */
	private boolean isSoap11() {
		return soapVersion11;
	}

	/**
	 * Handles a received SOAP Fault, if the received message is one.
	 */
	private void handleSOAPFault() throws FaultProcessedException, UnrecoverableReceiveException {

		try {
			// Three outcomes. Not a fault: return at once. Validation config says to skip the
			// fault check: the fault is tagged and RM-completed, then processed like any other
			// message. No party id or no action tree: full fault handling below.
			if (!isFault()) {
				return;
			}

			PartyId receiverPartyId = receivedMessage.getReceiverPartyId();
			String partyId = receiverPartyId == null ? null : receiverPartyId.toString();
			if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
				MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
				// With no validation config for the party, the fault is not tagged at all and
				// flows on as a normal message.
				if (mvc == null) {
					return;
				} else if (!mvc.doSoapFaultCheck()){
					receivedMessage.setMetadata("DocumentType", "SOAP Fault");
					if (FaultManager.isRMFault(msgContext)) {
						// Complete the RM Fault processing
						FaultManager.handleRMFault(msgContext);
					}
					return;
				}
			}

			if (logger.isDebugEnabled())
				logger.debug("Handling received SOAP Fault Message");

			// Create a minimal UnpackagedState so we can transition to a NEW state
			UnpackagedMessageState state = UnpackagedMessageState.createInstance(true);
			state.setMessagingProtocol("webservices", "1.0");
			receivedMessage.setUnpackagedState(state, receivedMessage.getContent());
			receivedMessage.setMetadata("DocumentType", "SOAP Fault");
			receivedMessage.setContentMimeType("text/xml");
			receivedMessage.setType(2);

			if (FaultManager.isRMFault(msgContext)) {
				// Complete the RM Fault processing
				FaultManager.handleRMFault(msgContext);
			}

			// Every path below ends in FaultProcessedException. Asynchronous faults are marked
			// ignored and the connection is answered with 200 in the catch below. Synchronous ones
			// are correlated to the original request.
			if (!isSynchronousResponse(receivedMessage)) {
				String reason = "Received asynchronous SOAP Fault, ignoring the Message";
				receivedMessage.setIgnoredState(reason);
				throw new FaultProcessedException(reason);
			} else {
				handleSyncSOAPFault();
			}

		} catch (FaultProcessedException ex) {
			if (!isSynchronousResponse(receivedMessage))
				closeConnection(HttpResponseCode.OK);
			
			throw ex;
		} catch (Exception ex) {
			if (!isSynchronousResponse(receivedMessage))
				sendSOAPFault(processUnrecoverableFailure(receivedMessage, ex, "handleSOAPFault failed"));
			else
				throw new UnrecoverableReceiveException("handleSOAPFault failed", ex);
		}
	}


	/**
	 * This is where we determine what was being responded to.  The receivedMessage has the ReplyToId
	 * that correlates to the original sent message.
	 */
	private void handleSyncSOAPFault() throws AxisFault, FaultProcessedException, IllegalStateTransitionException {

		Message originalMsg = receivedMessage.getRefToMessage();
		SOAPFault fault = getSOAPFault();
		Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
				new ExtendedEventContent("SOAP Fault", fault.getReason().getText()));

		// The fault is tied to the original request only if that request exists and is not already
		// rejected. Otherwise it is ignored.
		if (originalMsg != null && !originalMsg.isRejected()) {
			Message.setDeliveredState(originalMsg.getIdentity(), originalMsg.getCoreId(),
					EventType.Messaging_Message_PayloadDelivered, receivedMessage, false, true);
			//Reply to message. Reverse Sender/Receiver.
			receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
			receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
			receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
			receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

			throw new FaultProcessedException("Received SOAP Fault processed, original request Message coreId: " +
					originalMsg.getCoreId() + " has been rejected");
		} else {
			//We could not find the original message.  There isnt much we can do.
			String reason = "Received SOAP Fault processed, original request Message could not be found";
			receivedMessage.setIgnoredState(reason);
			throw new FaultProcessedException(reason);
		}
	}


	/**
	 * Handle a certificate management exception
	 * @param receivedMessage
	 * @param ex
	 * @throws UnrecoverableReceiveException
	 */
	private Message handleCertificateManagementException(Message receivedMessage, CertificateManagementException ex) throws UnrecoverableReceiveException {
		logger.error("CertificateManagementException encountered retrieving PSE for LocalParty RoutingId" + receivedMessage.getReceiverRoutingId().getId() + " PSE" + " - " + ex.getMessage());

		Message soapFault = null;

		// The message is rejected before the fault is built. If building fails, the failure path
		// closes the connection.
		receivedMessage.reject(EventType.Messaging_Message_ValidationFailure, new ExtendedEventContent("Error", ex.getMessage()));
		try {
			soapFault = createSOAPFault(receivedMessage, ex);
		} catch(Exception e) {
			soapFault = processUnrecoverableFailure(receivedMessage, e, "handleCertificateManagementException encountered and unrecoverable error creating a SOAP Fault");
		}
		return soapFault;
	}


	private void handleParsingException(Exception exception) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		logger.error("Error getting unpackaged SOAP content", exception);
		handleException( exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure, "SOAP message parsing failed, receive processing complete");
	}


	/**
	 * Never returns normally. Requests get a SOAP fault sent back, followed by
	 * ReceiveProcessingCompletedException. Response messages cannot be answered, so they go to
	 * handleInvalidSOAPFault. Any failure while building or sending the fault closes the
	 * connection with 500 and becomes UnrecoverableReceiveException. The check methods rely on
	 * this throw to stop processing.
	 */
	private void handleException(Exception exception, EventType event, String description) throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		try {
			logger.error("Error unpackaging message", exception);

			// Only requests can be answered with a SOAP fault.
			if (!Util.isResponseMessage(receivedMessage)) {
				Message soapFault = createSOAPFault(receivedMessage, exception, event);

				sendSOAPFault(soapFault);
				throw new ReceiveProcessingCompletedException(description);

			} else {
				//If our received message is a rejected error message it needs to signal the original message with transport send failure
				handleInvalidSOAPFault(exception, receivedMessage.getMetadata("TransportResponseCode"));
			}
		} catch (ReceiveProcessingCompletedException ex) {
			throw ex;
		} catch (Exception ex) {
			String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to: " + ex.getMessage();
			logger.fatal(desc, ex);
			closeConnection(HttpResponseCode.INTERNAL_ERROR);
			throw new UnrecoverableReceiveException(desc, ex);
		}
	}


	/**
	 * Create an Invalid SOAP Fault for bad transport responses.
	 * @param exception
	 * @param respCode
	 * @throws ReceiveProcessingCompletedException
	 * @throws UnrecoverableReceiveException
	 */
	private void handleInvalidSOAPFault(Exception exception, String respCode)
			throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		try {
			// respCode comes from the TransportResponseCode metadata. An HTTP error status rejects
			// both this message and the original request. A 204 rejects only this message. Any
			// other status answers with a SOAP fault.
			HttpResponseCode httpResponseCode = HttpResponseCode.build(respCode);
			if(httpResponseCode.isHttpErrorResponse()) {
				logger.error("Rejecting received error message, must be a properly formated SOAP Fault");
				receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
						new ExtendedEventContent("Error", "Invalid SOAP Fault"));

				rejectOriginalMessage(respCode);
				throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");

			} else if(HttpResponseCode.OK_NO_CONTENT.equals(httpResponseCode)) {
				logger.error("Rejecting received message, must be a properly formatted SOAP message");
				receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure,
						new ExtendedEventContent("Error", "Invalid SOAP message"));

				throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");

			} else {
				Message soapFault = createSOAPFault(receivedMessage, exception, EventType.Messaging_Message_InvalidPayload_XmlParsingFailure);

				sendSOAPFault(soapFault);
				throw new ReceiveProcessingCompletedException("SOAP message parsing failed, receive processing complete");
			}

		} catch (ReceiveProcessingCompletedException ex) {
			throw ex;
		} catch (Exception ex) {
			String desc = "UnrecoverableError encountered attempting to create a SOAP Fault due to SOAP Message parsing failure";
			logger.fatal(desc, ex);
			closeConnection(HttpResponseCode.INTERNAL_ERROR);
			throw new UnrecoverableReceiveException(desc, ex);
		}
	}


	/**
	 * Always throws FaultProcessedException. The original request is rejected as a send failure
	 * when it can be found; otherwise this message is marked ignored.
	 */
	private void rejectOriginalMessage(String respCode) throws FaultProcessedException {

		Message originalMsg = receivedMessage.getRefToMessage();

		Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, receivedMessage,
				new ExtendedEventContent("Invalid SOAP Fault", "HTTP error response did not contain a valid SOAP Fault"));

		if (originalMsg != null) {
			originalMsg.reject(EventType.Messaging_Transport_SendFailure,
					new ExtendedEventContent("HTTP Error Response", respCode));

			//Reply to message. Reverse Sender/Receiver.
			receivedMessage.setSenderRoutingId(originalMsg.getReceiverRoutingId());
			receivedMessage.setSenderPartyId(originalMsg.getReceiverPartyId());
			receivedMessage.setReceiverRoutingId(originalMsg.getSenderRoutingId());
			receivedMessage.setReceiverPartyId(originalMsg.getSenderPartyId());

			throw new FaultProcessedException("Received error response processed, original request Message coreId: "
					+ originalMsg.getCoreId() + " has been rejected");
		} else {
			//We could not find the original message.  There isnt much we can do.
			String reason = "Received HTTP error response, original request Message could not be found";
			receivedMessage.setIgnoredState(reason);
			throw new FaultProcessedException(reason);
		}
	}


	private Message processUnrecoverableFailure(Message receivedMessage, Exception exception, String description)
			throws UnrecoverableReceiveException {

		try {
			return createSOAPFault(receivedMessage, exception);
		} catch (Exception ex) {
			logger.fatal(description, exception);
			closeConnection(HttpResponseCode.INTERNAL_ERROR);
			throw new UnrecoverableReceiveException(description, exception);
		}
	}


	@Override
	protected Message handlePartyManagerException(Message receivedMessage, PartyManagerException ex)
			throws UnrecoverableReceiveException {

		Message soapFault = null;
		logger.error("Error determining sender and receiver parties", ex);
		try {
			soapFault = createSOAPFault(receivedMessage, ex);
		} catch (Exception e) {
			logger.fatal("handlePartyManagerException encountered and unrecoverable error creating a SOAP Fault", e);
			closeConnection(HttpResponseCode.INTERNAL_ERROR);
			throw new UnrecoverableReceiveException("handlePartyManagerException encountered and unrecoverable error " +
					"creating a SOAP Fault", e);
		}
		return soapFault;
	}


	/**
	 * Sets the receiver PartyId of the <code>Message</code>
	 * @param receivedMessage the <code>Message</code> the PartyId will be added to
	 * @throws PartyManagerException if the receiver <code>Party</code> is unknown or not local
	 */

	@Override
	protected void setReceiverPartyId( Message receivedMessage) 
			throws PartyManagerException {
		if (receivedMessage.getConsumptionExchangePoint().isIntegration()) {
			return;
		}

		// For a response, the receiver is the party that sent the original request. Otherwise it
		// is the owner of the consumption exchange point. Either party must be local.
		Party party = (Util.isResponseMessage(receivedMessage)) ? receivedMessage.getRefToMessage().getSenderParty() : 
			receivedMessage.getConsumptionExchangePoint().getOwningParty();

		if (party == null) {
			receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
					new ExtendedEventContent("Error", "Receiver is unknown."));
			throw new PartyManagerException("Receiver is unknown");

		} else if (!party.isLocal()) {
			receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError,
					new ExtendedEventContent("Party", "Party is not local: " + party.getPartyName()));
			throw new PartyManagerException("Party " + party.getPartyName() + " is not local");
		}

		receivedMessage.setReceiverPartyId(party.getId());
		// The routing id is reset to the party's default, whatever routing id came in.
		receivedMessage.setReceiverRoutingId(party.getDefaultRoutingId());
	}

	/**
	 * Sets the sender <code>PartyId</code>.  The routing ID of the sender is used to retrieve
	 * the sender party from the <code>PartyManager</code>.
	 *
	 * @param receivedMessage the <code>Message</code> the sender id will be stored in
	 * @throws PartyManagerException if the sender <code>Party</code> cannot be determined
	 */
	@Override
	protected void setSenderPartyId(Message receivedMessage) throws PartyManagerException {

		// If it is a response message use the receiver party of the refToMessage to populate it.
		if (Util.isResponseMessage(receivedMessage)) {
			receivedMessage.setSenderPartyId(receivedMessage.getRefToMessage().getReceiverPartyId());
			return;
		}

		// Without a routing id, falls back to the sender configured on the exchange point. A blank
		// configured sender is ignored.
		if (receivedMessage.getSenderRoutingId() == null) {
			ExchangePoint exchangePt = receivedMessage.getConsumptionExchangePoint();
			if (exchangePt != null
					&& exchangePt.getConsumptionProps() != null
					&& exchangePt.getConsumptionProps().getSender() != null) {

				PartyId senderId = exchangePt.getConsumptionProps().getSender();
				if (!StringUtil.isNullEmptyOrBlank(senderId.toString())) {
					receivedMessage.setSenderPartyId(senderId);
					Party sender = PartyManagerFactory.getPartyManager().getPartyById(senderId);
					receivedMessage.setSenderRoutingId(sender.getDefaultRoutingId());
				}
			}
		}

		// With no routing id from any source, the sender stays unresolved, and checkSenderExists
		// rejects the message later.
		if (receivedMessage.getSenderRoutingId() == null) {
			return;
		}

		PartyManager partyManager = PartyManagerFactory.getPartyManager();
		// The routing-id lookup decides the final sender id and overwrites one set from the
		// exchange point.
		Party party = partyManager.getPartyByRoutingId(receivedMessage.getSenderRoutingId());
		if (party == null) {
			receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
					new ExtendedEventContent("Error", "Sender Party is unknown: " + receivedMessage.getSenderRoutingId()));
			throw new PartyManagerException("Party " + receivedMessage.getSenderRoutingId() + " is unknown");
		} else {
			receivedMessage.setSenderPartyId(party.getId());
		}
	}


	@Override
	public String getStagedHttpSyncReplyURL() {

		// headers is set in parseMessage and is null before it. Call this only after parsing. Only
		// the first header value is returned.
		String[] stagedhttpReturnUrl = headers.getHeader("Receipt-Delivery-Option");
		return (stagedhttpReturnUrl != null && stagedhttpReturnUrl.length > 0) ? stagedhttpReturnUrl[0] : null;
	}


	/**
	 * Method to create SOAPFaults
	 * @param receivedMessage received Message in error
	 * @param exception exception being thrown
	 * @param eventType event type for the error
	 * @throws SOAPException if there is an error creating the SOAPFault
	 * @throws IOException if there is an error converting the fault Message content to <code>VirtualData</code>
	 * @return <code>Message</code> who's content is the SOAPFault serialized to XML
	 */
	@Override
	protected Message createSOAPFault(Message receivedMessage, Exception exception, EventType eventType)
			throws SOAPException, IOException {

		// Rejects with the root cause's message before building the fault. The builder is chosen
		// by the SOAP version found when parsing.
		receivedMessage.reject(eventType, new ExtendedEventContent("Error", getPrettyExceptionMessage(exception)));
		return SOAPFaultBuilderFactory.getSOAPFaultBuilder(isSoap11())
				.createSOAPFault(msgContext, receivedMessage, exception, eventType);
	}

	/**
	 * @return true if the received SOAP envelope has a SOAPBody with a Fault
	 */
	private boolean isFault() {

		// Assumes any parsed envelope has a body.
		boolean isFault = msgContext != null
				&& msgContext.getEnvelope() != null
				&& msgContext.getEnvelope().getBody().hasFault();

		if(logger.isDebugEnabled()) {
			logger.debug("isFault: " + isFault + " CoreId: " + receivedMessage.getCoreId());
		}

		return isFault;
	}

	/**
	 * Retrieves a <code>SOAPFault</code> from the received SOAPEnvelope object if present.
	 * @return <code>SOAPFault</code> object extracted from the envelope body
	 */
	private SOAPFault getSOAPFault() {
		return msgContext.getEnvelope().getBody().getFault(); 
	}

	/**
	 * Checks to see if the Axis Message context has a Message with #rm.reply.generated# set and a synchronous
	 * RM reply. If this is the case we supress closing the connection since a synchronous response will be generated
	 * @return true if msgContext represents a synchronous WS RM Response 
	 */
	private boolean isSynchronousWSRMResponseGenerated() {

		// The request's ci.message says whether an RM reply was generated and whether it is
		// synchronous. Both must hold.
		Message requestMessage = (msgContext != null) ? (Message)msgContext.getProperty("ci.message") : null;

		return (requestMessage != null && requestMessage.getMetadata("rm.reply.generated") != null &&
				StringUtil.isTrue(requestMessage.getMetadata("rm.synchronous.reply")));
	}

	/**
	 * Get the <code>Webservices</code> protocol for the consumption <code>ExchangePoint</code> of the received
	 * <code>Message</code>.
	 * @return the <code>Webservices</code> protocol for the consumption point
	 */
	private Webservices getConsumptionBusinessProtocol() {
		return (Webservices) BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint());
	}

	@Override 
	protected boolean isSynchronousResponseExpected() {
		// Always false for this receiver.
		return false;
	}

	/**
	 * Determine if the synchronous response is configured to be generated in the backend.
	 * @return true if the response is generated in the backend.
	 */
	private boolean isSynchronousResponseGeneratedInBackend() {
		Webservices webservices = getConsumptionBusinessProtocol();
		boolean generateInBackend = webservices.isSyncRespGenInBackend();

		if(logger.isDebugEnabled()) {
			logger.debug("isSyncRespGenInBackend: " + generateInBackend + " CoreId: " + receivedMessage.getCoreId());
		}

		return generateInBackend;
	}

	/**
	 * Builds the <code>BinaryCollabortion</code> for the synchronous signal <code>Message</code> and
	 * sets it in the synchronous signal <code>Message</code>.
	 * @param syncSignal the synchronous signal <code>Message</code>.
	 * @param usingStagedHttp
	 */
	@Override
	protected void buildSyncSignalBinaryCollaboration(Message syncSignal, boolean usingStagedHttp) {

		BinaryCollaboration binaryCollab = new BinaryCollaboration();

		binaryCollab.setSender(syncSignal.getSenderRoutingId());
		binaryCollab.setReceiver(syncSignal.getReceiverRoutingId());
		Webservices ws = new Webservices();
		ws.setExchangePoint( usingStagedHttp ? getStagedHttpExchangePoint() : getSynchronousExchangePoint());
		binaryCollab.setBusinessProtocol(ws);

		syncSignal.setBinaryCollaboration(binaryCollab);            
	}


	@Override
	protected BusinessProtocol getBusinessProtocolForFault() {
		return new Webservices();
	}

	/**
	 * Determines if the axis message context has a synchronous response for this thread
	 * @return true if the msgContext has a response
	 */
	private boolean hasResponse(MessageContext msgContext) throws AxisFault {
		// The parent is cast to OperationContext. An Out message context there means the service
		// produced a reply.
		return ((OperationContext) msgContext.getParent()).getMessageContext("Out") != null;
	}

	/**
	 * Retrieves the result from the in flight service.
	 * @return <code>Message</code> representing the processed response from the called service.
	 */
	private Message getResponse(MessageContext msgContext) throws AxisFault {

		// if we have synchronous response, ci.message is the outgoing "response" message.
		MessageContext responseContext = ((OperationContext) msgContext.getParent()).getMessageContext("Out");

		Message message = (responseContext == null) ? null : ((Message) responseContext.getProperty("ci.message"));
		if (message != null) {
			// Only the first body element is serialized. An empty body gives empty content. On a
			// serialization error, the message is returned with its previous content.
			VirtualData contentToFree = new VirtualData();
			try {
				OMElement bodyElement = responseContext.getEnvelope().getBody().getFirstElement();
				if (bodyElement != null) {
					bodyElement.serialize(new VirtualDataOutputStream(contentToFree));
				}
			} catch(Exception e) {
				logger.error("Error building response for the requesting webservice. The response payload might be null");
				return message;
			}
			message.setContent(contentToFree);
		}
		return message;
	}

	/**
	 * Sets a minimal unpackaged state on the received message if none is set yet.
	 */
	private void setUnpackagedStateStateForErrors() {
		// Does nothing if a state exists. The content is left null.
		if (receivedMessage.getCurrentPackagingState() == null) {
			UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
			state.setMessagingProtocol("webservices", "1.0");
			receivedMessage.setUnpackagedState(state, null);
		}
	}

	/**
	 * Ensures sender was resolved.
	 * @throws ReceiveProcessingCompletedException
	 * @throws UnrecoverableReceiveException
	 */
	private void checkSenderExists() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		if (receivedMessage.getSenderPartyId() == null) {

			String faultDetail = "Sender unknown: a sending party must be resolved; " +
				"this may be from metadata configuration, UserNameToken resolution, X509 digital signature authentication or from WS-Addressing population";

			// SOAP 1.1 names this fault code Client; SOAP 1.2 names it Sender.
			String faultCode = "soapenv" + (soapVersion11 ? ":Client" : ":Sender");
			EventType eventType = EventType.Messaging_Message_UnknownSender;

			setUnpackagedStateStateForErrors();

			AxisFault fault = new AxisFault(faultDetail, faultCode);
			handleException(fault, eventType, faultDetail);
		}
	}

	private void checkSecurity() throws  ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		String faultDetail = null;
		EventType eventType = null;
		boolean valid = true;

		if (Util.isResponseMessage(receivedMessage)) {
			return;
		}

		// Responses and integration points are never checked. Without a party id, an action tree
		// or a validation config, the message passes.
		if (receivedMessage.getConsumptionExchangePoint() != null
				&& receivedMessage.getConsumptionExchangePoint().isIntegration()) {
			return;
		}

		//Find target party
		String partyId = null;
		if (receivedMessage.getConsumptionExchangePoint() != null &&
				BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()) != null) {
			partyId = BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()).getOwningParty().getId().toString();
		}

		if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
			MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
			if (mvc == null) {
				return;
			}

			if (mvc.getSigningCheck().shouldPerformCheckSigning(receivedMessage)
					&& !MessageParser.hasSecuritySignature(msgContext)){
				valid = false;
				faultDetail = "Signing is required for this configuration";
				eventType = EventType.Messaging_Message_ValidationFailure_NotSigned;
			}

			if (valid && mvc.getEncryptionCheck().shouldPerformCheckEncryption(receivedMessage)) {

				// Encryption is required only when there is a payload. An empty body still counts
				// as a payload while ALLOW_EMPTY_SOAP_BODY is true.
				boolean hasPayload = hasSoapBody(msgContext.getEnvelope()) || hasAttachments(msgContext);
				if (hasPayload && !MessageParser.hasSecurityEncryption(msgContext)){
					valid = false;
					faultDetail = "Encryption is required for this configuration";
					eventType = EventType.Messaging_Message_ValidationFailure_NotEncrypted;
				}
			}
		}

		if (!valid){
			setUnpackagedStateStateForErrors();
			// wsse:InvalidSecurity is the WS-Security fault code for failed security checks.
			AxisFault fault = new AxisFault(faultDetail, new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-" +
					"secext-1.0.xsd", "InvalidSecurity", "wsse"));
			handleException(fault, eventType, faultDetail);
		}
	}

	private void checkUsernameToken() throws  ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		String faultDetail = null;
		EventType eventType = null;
		boolean valid = true;

		if (Util.isResponseMessage(receivedMessage)) {
			return;
		}

		if (receivedMessage.getConsumptionExchangePoint() != null && receivedMessage.getConsumptionExchangePoint().isIntegration()) {
			return;
		}

		//Find target party
		String partyId = null;
		if (receivedMessage.getConsumptionExchangePoint() != null &&
				BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()) != null) {
			partyId = BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()).getOwningParty().getId().toString();
		}

		if (partyId != null && ActionManager.getInstance().getActionTree() != null) {

			MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
			if (mvc == null) {
				return;
			}

			if (mvc.getUsernameTokenCheck().shouldPerformCheckUsernameToken(receivedMessage)){

				if (StringUtil.isNullEmptyOrBlank(receivedMessage.getMetadata("WSUsernameTokenUser"))){
					valid = false;
					faultDetail = "UsernameToken authentication is expected for this configuration";
					eventType = EventType.Messaging_Message_ValidationFailure_NotUsernameToken;
				}

				// The password type must be exactly "PasswordDigest" (case-sensitive). A missing
				// type fails as well.
				if ( valid
						&& mvc.getUsernameTokenCheck().isUsernameTokenDigest()
						&& ( receivedMessage.getMetadata("WSUsernameTokenPasswordType")==null
						|| !receivedMessage.getMetadata("WSUsernameTokenPasswordType").equals("PasswordDigest")
						)
						){
					valid = false;
					faultDetail = "UsernameToken authentication is expected for this configuration; password digest is expected";
					eventType = EventType.Messaging_Message_ValidationFailure_NotUsernameTokenDigest;
				}
			}
		}

		if (!valid){
			setUnpackagedStateStateForErrors();
			AxisFault fault = new AxisFault(faultDetail, new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-" +
					"secext-1.0.xsd", "InvalidSecurity", "wsse"));
			handleException(fault, eventType, faultDetail);
		}
	}

	private void checkSigningAuthentication() throws  ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		String faultDetail = null;
		EventType eventType = null;
		boolean valid = true;

		if (Util.isResponseMessage(receivedMessage)) {
			return;
		}

		if (receivedMessage.getConsumptionExchangePoint() != null && receivedMessage.getConsumptionExchangePoint().isIntegration()) {
			return;
		}

		//Find target party
		String partyId = null;
		if (receivedMessage.getConsumptionExchangePoint() != null &&
				BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()) != null) {

			Party party = BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint()).getOwningParty();
			if (party != null) {
				partyId = party.getId().toString();
			}
		}

		if (partyId != null && ActionManager.getInstance().getActionTree() != null) {

			MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
			if (mvc == null) {
				return;
			}

			if (mvc.getSignAuthenticationCheck().shouldPerformSignAuthenticationCheck(receivedMessage)){

				// X509 authentication counts as done only when WSX509TokenSubject metadata is
				// present and not blank.
				if (StringUtil.isNullEmptyOrBlank(receivedMessage.getMetadata("WSX509TokenSubject"))){
					valid = false;
					faultDetail = "X509 digital signature authentication is expected for this configuration";
					eventType = EventType.Messaging_Message_ValidationFailure;
				}
			}
		}

		if (!valid){
			setUnpackagedStateStateForErrors();
			AxisFault fault = new AxisFault(faultDetail, new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-" +
					"secext-1.0.xsd", "InvalidSecurity", "wsse"));
			handleException(fault, eventType, faultDetail);
		}
	}

	/**
	 * We need to check the axis message context for who the sender is.
	 */
	private void setRoutingIdFromMessageContext() {

		if (msgContext.getFrom() != null){
			// The WS-Addressing From address is used as the sender routing id. The rejection that
			// setSenderPartyId applied before throwing is kept.
			receivedMessage.setSenderRoutingId(new RoutingId(null, msgContext.getFrom().getAddress()));
		}
		try {
			setSenderPartyId(receivedMessage);
		} catch(PartyManagerException e) {
			logger.error("Error setting sender party id" ,e);
			// Do nothing.  Let it flow and eventually reject as unknown sender.
		}
	}

	/**
	 * Checks that the signing certificate is configured on the sender party.
	 */
	private void wsCheckVerificationCertificate() throws ReceiveProcessingCompletedException, UnrecoverableReceiveException {

		// Unsigned messages skip the check. A signed one must come from a known sender that has
		// this certificate configured for verification.
		if (!wasSigned()) {
			return;
		}
		
		Party sender = null;
		try{
			sender = PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getSenderPartyId());
		} catch (PartyManagerException e){
			logger.error("Error getting party id", e);
		}
		
		// handleException always throws, so the return below is never reached.
		if (sender == null) {		
			AxisFault fault = AxisFault.makeFault(new SecureSOAPMessageException(receivedMessage.getRejectedReason()));
			handleException(fault, EventType.Messaging_Message_UnknownSender, "Unknown sender. Cannot validate signature certificate.");
			return;
		}
		
		CertificateId signingCertificateId = CertificateId.getInstance(getSigningCertificateId());	
		
		if (!sender.hasVerificationCertificate(signingCertificateId)) {
			String description = "Message signed with certificate that is not configured on sender. Certificate Id: " + signingCertificateId;
			AxisFault fault = new AxisFault(description);
			handleException(fault, EventType.Messaging_Message_InvalidSignature_UnassociatedCertificate, description);
		}
	}

	/**
	 * Determines if the ws message being received is a request or response. If the ConnectionId is empty, we 
	 * received a response message.
	 * @return "response" if ConnectionId from message metadata is empty, "request" if ConnectionId exists
	 */
	private String getWsMessageType() {
		// A blank ConnectionId marks a response; otherwise the message is a request.
		String type = StringUtil.isNullEmptyOrBlank(receivedMessage.getMetadata("ConnectionId")) ?
				"response" : "request";
		if(logger.isDebugEnabled()) {
			logger.debug("getWsMessageType: " + type + " CoreId: " + receivedMessage.getCoreId());
		}
		return type;
	}

	/**
	 * Is the message currently being processed rejected and has no response?
	 * @param results
	 * @return boolean indicating if the message is rejected and has no response
	 */
	private boolean isRejectedWithNoResponse(List results) {

		// results always holds receivedMessage at index 0 (added in receive), so get(0) cannot
		// fail. A size of 1 means no payload child or response was added.
		boolean isRejectedWithNoResponse = ((Message)results.get(0)).isRejected() && results.size() == 1;

		if(logger.isDebugEnabled()) {
			logger.debug("isRejectedWithNoResponse: " + isRejectedWithNoResponse + " CoreId: " + receivedMessage.getCoreId());
		}

		return isRejectedWithNoResponse;
	}


	/**
	 * Clear out thread local storage.
	 */
	private void resetThreadLocalStorage() {

		//Just in case lets clear EncryptionCertificateHolder
		EncryptionCertificateHolder.reset();

		// Clear the last encryption algorithm in case a previous message left one behind.
		EncryptionAlgorithmHolder.reset();
	}

	/**
	 * Returns a pretty exception message from the exception thrown.
	 * @param ex exception thrown
	 * @return a pretty exception message from the exception thrown
	 */
	private String getPrettyExceptionMessage(Exception ex) {
		
		// Prefers the innermost cause's message. For example, an IOException wrapping a parse
		// error reports the parse error's message.
		if ( ExceptionUtils.getRootCause(ex) != null)
				return ExceptionUtils.getRootCause(ex).getMessage();
		else
			return ex.getMessage();
	}
}
