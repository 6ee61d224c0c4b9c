/*
 * Builds a SOAP message through Axis for an outgoing collaboration message and stores its
 * serialized bytes as the message's packaged state. send checks for delegation, validates the
 * binary collaboration and both parties, then packageMessage runs getPackagingMessage: create the
 * Axis message, mark it request or response, place the payload(s) in the body, in attachments or
 * nowhere, run the SOAP handler chain named by the collaboration's WSDD file inside a throwaway
 * Axis message context, then set the SOAPAction header. The packagedState field is shared along
 * this path. packageMessage must replace it before the attachment and context helpers read it.
 * Failures other than delegation reject the message and its payloads instead of propagating.
 */
package com.elronor.webservices.protocols.ws;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.AbstractWSProtocolSender;
import com.elronor.webservices.protocols.WSProtocolSenderException;
import com.elronor.webservices.protocols.ws.soap.axis.MessageFactoryImpl;
import com.elronor.webservices.protocols.ws.soap.axis.handler.SOAPHandlerChain;
import com.elronor.webservices.protocols.ws.util.HandlerChainUtil;
import com.elronor.webservices.protocols.ws.util.SoapHandlerChainException;
import com.elronor.webservices.soap.SOAPMessageException;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;

import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.configuration.NullProvider;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * This class is responsible for packaging the message for the Webservices
 * Protocol. At the highest level, it creates the collaboration protocol name,
 * version to add to the header. A message's processing state could be null or
 * initial so in all cases it creates the packaging message. If a metadata of
 * "AxisCompressPayload" has a value "true" then this packager creates a
 * compressed attachment.
 * </p>
 */
public class WSProtocolSender extends AbstractWSProtocolSender {
	private static final Logger logger = Logger.getLogger(WSProtocolSender.class);

	/**
	 * Replaced on each packageMessage call; addPayloadAsAttachment records compression on it and
	 * createMessageContext hands it to the handler chain, so it is only meaningful while a
	 * packaging run is in progress.
	 */
	private PackagedMessageState packagedState;
	
	/**
	 * Package the message consisting of the payload.
	 * If message needs to be delegated from a waiting node to an active node,
	 * then this does not package the message.
	 * 
	 * @param messageToSend
	 * @throws MessageDelegatedException
	 */
	public void send(Message messageToSend) throws MessageDelegatedException {
		super.send(messageToSend);

		if (logger.isDebugEnabled()) {
			logger.debug("WSProtocolSender processing Message " + messageToSend.getCoreId());
		}

		try {
			// After delegating, the exception signals that nothing was packaged; the catch below
			// rethrows it so the generic handler does not reject a delegated message.
			if (shouldDelegateToWaitingNode()) {
				delegateToWaitingNode();
				throw new MessageDelegatedException();
			}
				
			validateBinaryCollaboration(messageToSend.getBinaryCollaboration(), messageToSend);
			packageMessage(messageToSend);
			
			if (logger.isDebugEnabled()) {
				logger.debug("WSProtocolSender completed processing Message " + messageToSend.getCoreId());
			}
		} catch(MessageDelegatedException e) {
			throw e;
		} catch (Exception e) {
			// NOTE: All other exceptions we reject the message.
			logger.error("Error packaging Message", e);

			// Skips a second rejection event when the message was already rejected; otherwise the
			// parent and its payloads are rejected with the same event type and error text.
			if (!messageToSend.isRejected()) {
				ExtendedEventContent content = new ExtendedEventContent("Error", e.getMessage());
				messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
				setPayloadsToRejected(getPayloadMessages(), EventType.Messaging_Message_UnexpectedProcessingError, content);
			}
		}
	}
	
// EXTENSION HOOKS SECTION:
	
	/**
	 * Make the messageToSend packaged and ready to send. A new
	 * PackagedMessageState is created and an Axis Message is built
	 * with the required properties, then written as the packaged content.
	 * 
	 * @param messageToSend
	 * @throws WSProtocolSenderException if failing to package the message
	 */
	protected void packageMessage(Message messageToSend) throws WSProtocolSenderException {
		try {
			// Created before the Axis message is built because addPayloadAsAttachment and
			// createMessageContext read this field during getPackagingMessage.
			packagedState = PackagedMessageState.createInstance(false);
			com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage = getPackagingMessage(messageToSend);
			
			// Setting the provided content on VirtualData
			VirtualData packagedContent = new VirtualData();
			// Serialization happens after the handler chain has run, so the stored bytes hold any
			// changes the handlers made.
			packagingMessage.writeTo(new VirtualDataOutputStream(packagedContent));
			
			packagedState.setMessagingProtocol("webservices", "1.0");

			
			// The id is read from the Axis message's "MessageId" property after the handler chain;
			// if nothing set that property the state gets null.
			packagedState.setMessageId((String)packagingMessage.getProperty("MessageId"));
			
			// State and content are attached only after every earlier step succeeded, so any
			// exception leaves the message with no packaged state.
			messageToSend.setPackagedState(packagedState, packagedContent);
		} 
		catch (WSProtocolSenderException e) {
			// Already-typed failures pass through unchanged; anything else is wrapped below with
			// its text and cause.
			throw e;
		} 
		catch (Exception e) {
			throw new WSProtocolSenderException("packageMessage caught Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Add Payload to Axis Message based upon the content type and the payload location
	 * 
	 * @param packagingMessage
	 * @param messageToSend
	 * @throws WSProtocolSenderException if failing to add Payload to the Axis Message Body
	 * @throws SOAPMessageException if the MMD payloads are missing or more than one goes into the SOAP Body
	 */
	protected void addPayload(com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage, Message messageToSend) 
		throws WSProtocolSenderException, SOAPMessageException {
		if (logger.isDebugEnabled()) {
			logger.debug("Adding Payload to WebServices Message");
		}
		
		// The MMD content type is checked first, so its children choose their own location.
		// Otherwise the collaboration decides: DO_NOT_ATTACH_PAYLOAD leaves an empty body,
		// ATTACHMENT adds an attachment, and any other location parses the payload into the body.
		if ("xml/mmd-ws".equals(messageToSend.getContentMimeType())) {
			addMMDPayloadMessages(messageToSend, packagingMessage);
		} else if (!shouldAddPayload(messageToSend)) {
			// Do nothing. Blank SOAP Body is to be included.
		} else if (shouldAddPayloadAsAttachment(messageToSend)) {
			addPayloadAsAttachment(packagingMessage, messageToSend);
		} else {
			addPayloadToBody(packagingMessage, messageToSend);
		}
	}

	/**
	 * Each child payload's "packagingLocation" metadata, compared ignoring case, chooses body,
	 * attachment or none. A missing or unknown value falls back to the parent's collaboration
	 * setting. No more than one child may reach the body by either route. Example: children marked
	 * "SOAPBody", "attachment" and unset, with the collaboration location BODY: the third child is
	 * the second body entry and throws. With a PayloadCount of 0, blank or missing, nothing is
	 * added.
	 */
	private void addMMDPayloadMessages(Message messageToSend, 
									   com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage)
							   	throws WSProtocolSenderException, 
							   		   SOAPMessageException {
		boolean hasAtLeastOneChildMessage = hasChildMessages(messageToSend);
		
		if (hasAtLeastOneChildMessage) {
			List<Message> childPayloads = getPayloadMessages(messageToSend);
			
			// PayloadCount promised children but the "Parent" state was absent or held none, e.g.
			// PayloadCount "2" with no Parent state.
			if (childPayloads.size() == 0) {
				throw new SOAPMessageException("Message indicates a payload count of " + getPayloadCount(messageToSend) + " but the Collection of child payloads is empty");
			}
			
			int numberOfSOAPBodyAttachments = 0;
			// Set before any child is added, so it stays set even when a later child throws.
			messageToSend.setAggregatedMessageState(childPayloads);
			
			for (Object childPayload : childPayloads) {
				Message payloadMessage = (Message) childPayload;
				String packagedLocation = payloadMessage.getMetadata("packagingLocation");
				if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPBody")) {
					// Pre-increment: the first body payload raises the count to 1 and passes; the
					// second raises it to 2 and throws before anything is added.
					if (++numberOfSOAPBodyAttachments > 1) {
						throw new SOAPMessageException("Error: More than 1 Payload is being added to the SOAPBody. Check both the packaging location in the MMD Payload and the Binary Collaboration Setting of Payload Location.");
					}
					addPayloadToBody(packagingMessage, payloadMessage);
				} else if (StringUtil.areEqualIgnoreCase(packagedLocation, "Attachment")) {
					addPayloadAsAttachment(packagingMessage, payloadMessage);
				} else if (StringUtil.areEqualIgnoreCase(packagedLocation, "None")) {
					//Do nothing.
				} else if (shouldAddPayload(messageToSend)) {
					if (shouldAddPayloadAsAttachment(messageToSend)) {
						addPayloadAsAttachment(packagingMessage, payloadMessage);
					} else {
						if (++numberOfSOAPBodyAttachments > 1) {
							throw new SOAPMessageException("Error: More than 1 Payload is being added to the SOAPBody. Check both the packaging location in the MMD and the Binary Collaboration Setting of Payload Location.");
						}
						addPayloadToBody(packagingMessage, payloadMessage);
					}
				}
			}
		}
	}
	
	private boolean hasChildMessages(Message messageToSend) {
		// Only the PayloadCount metadata decides this; a negative count also counts as no
		// children.
		return getPayloadCount(messageToSend) >= 1;
	}

	private List<Message> getPayloadMessages(Message messageToSend) {
		List<Message> children = Collections.emptyList();
		
		// Without a "Parent" state the immutable empty list is returned.
		ParentMessageState state = (ParentMessageState) messageToSend.getState("Parent");

		if (state != null) {
			children = state.getChildren();
		}
		
		return children;
	}
	
	private int getPayloadCount(Message messageToSend) {
		int payloadCount = 0;

		String count = messageToSend.getMetadata("PayloadCount");
		if (!StringUtil.isNullEmptyOrBlank(count)) {
			// A non-numeric value such as "two" throws NumberFormatException, which packageMessage
			// wraps and send turns into a rejection.
			payloadCount = Integer.parseInt(count);
		}
		
		return payloadCount;
	}
	
	/**
	 * Attach the message's payload as an attachment to the axis message 
	 * 
	 * @param packagingMessage
	 * @param messageToSend
	 */
	private void addPayloadAsAttachment(com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage, Message messageToSend) {
		boolean shouldCompress = shouldCompress(messageToSend);

		if (shouldCompress) {
			// Only attachments record compression on the packaged state; body payloads never do.
			packagedState.setCompressionType(CompressionType.MIME_GZIP);
		}

		// When compressing, the attachment's content type becomes "application/gzip" and the
		// payload's own MIME type is not used.
		AttachmentPart payloadAttachment = packagingMessage.createAttachmentPart(messageToSend.getContent(), shouldCompress ? "application/gzip" : messageToSend.getContentMimeType());
		
		String filename = messageToSend.getConsumptionFilename();
		// The disposition header is added only for a non-blank filename, which is inserted
		// unquoted.
		if (!StringUtil.isNullEmptyOrBlank(filename)) {
			payloadAttachment.setMimeHeader("Content-Disposition",
											"attachment; filename=" + messageToSend.getConsumptionFilename());
		}
		
		// The header value comes from the "PayloadMimeContentTransferEncoding" metadata via
		// ContentTransferEncodingType's mapping.
		setContentTransferEncoding(payloadAttachment, messageToSend);

		// Uses the "PayloadMimeContentId" metadata when present, else a freshly generated GUID.
		payloadAttachment.setContentId(getContentId(messageToSend.getMetadata("PayloadMimeContentId")));
		
		packagingMessage.addAttachmentPart(payloadAttachment);
	}
	
	/**
	 * Attach the message's payload directly to axis message's Body as a DOM Document.
	 * 
	 * @param packagingMessage
	 * @param messageToSend
	 * @throws WSProtocolSenderException, thrown if payload is not an XML document.
	 */
	protected void addPayloadToBody(com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage, Message messageToSend) throws WSProtocolSenderException {
		try {
			// Schema/DTD validation is on only when the "ValidateBodyXML" metadata parses as true.
			boolean validate = MessageUtil.parseBoolean(messageToSend.getMetadata("ValidateBodyXML"));
			// The payload must be well-formed XML; parse, I/O, parser setup and SOAP failures all
			// become the same WSProtocolSenderException below.
			Document payload = XMLDomDocumentFactory.getInstance().getXmlDocument(new VirtualDataInputStream(messageToSend.getContent()), true, validate);
			SOAPBody body = packagingMessage.getSOAPBody();

			// The parsed document's root element becomes a child of the SOAP body.
			body.addDocument(payload);
		} catch (SAXException e) {
			throw new WSProtocolSenderException("Cannot add payload to SOAP Body due to payload parsing failure");
		} catch (IOException e) {
			throw new WSProtocolSenderException("Cannot add payload to SOAP Body due to payload parsing failure");
		} catch (ParserConfigurationException e) {
			throw new WSProtocolSenderException("Cannot add payload to SOAP Body due to payload parsing failure");
		} catch (SOAPException e) {
			throw new WSProtocolSenderException("Cannot add payload to SOAP Body due to payload parsing failure");
		}
	}
	
	private String getContentId(String contentId) {
		if (StringUtil.isNullEmptyOrBlank(contentId)) {
			// Null, empty or blank ids are replaced, so every attachment gets a Content-ID.
			contentId = GUIDGenerator.getInstance().getGUID("A");
		}
		
		return contentId;
	}
	
	private void setContentTransferEncoding(AttachmentPart payloadAttachment, Message payloadMessage) {
		ContentTransferEncodingType encType = ContentTransferEncodingType.getContentTransferEncodingType(payloadMessage.getMetadata("PayloadMimeContentTransferEncoding"));
		payloadAttachment.setMimeHeader("Content-Transfer-Encoding", encType.getValue());
	}
	
	/**
	 * Validating the binary collaboration
	 * @param collaboration
	 * @param messageToSend
	 * @throws PartyManagerException, WSProtocolSenderException, if failing to setLocalParty or if invalid
	 */
	protected void validateBinaryCollaboration(BinaryCollaboration collaboration,
			Message messageToSend) throws PartyManagerException,WSProtocolSenderException {
		// Checked before the cast below so a missing collaboration gives a clear message.
		if( collaboration == null ) {
			throw new WSProtocolSenderException("BinaryCollaboration for Message coreId: " + messageToSend.getCoreId() + " is null");
		}
		
		// The business protocol must be a Webservices instance; any other type throws
		// ClassCastException, which send turns into a rejection.
		Webservices ws = (Webservices)collaboration.getBusinessProtocol();
		if( ws == null ) {
			throw new WSProtocolSenderException("Webservices BusinessProtocol not found for BinaryCollaboration for Message coreId: " + messageToSend.getCoreId() + ", Sender RoutingId: " + collaboration.getSender().getId() + ", Receiver RoutingId: " + collaboration.getReceiver().getId());
		}
		// Local party is checked first, then remote; each may store a looked-up party id on the
		// message.
		setLocalParty(messageToSend, collaboration);
		setRemoteParty(messageToSend, collaboration);	
	}
	
	/**
	 * Set the local Party for the local routing Id
	 * @param messageToSend
	 * @param collaboration
	 * @throws PartyManagerException, throws if failing to get Party obtain routingId		
	 */		
	protected void setLocalParty(Message messageToSend, BinaryCollaboration collaboration) throws PartyManagerException {
		// SenderParty might have already been assigned
		Party party =  messageToSend.getSenderParty();
		// A sender party already on the message is reused; only when absent is it looked up by
		// routing id and its id stored. Either way it must be local.
		if( party == null ) {
			party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getSender());

			if (party == null) {
				throw new PartyManagerException("Cannot find Party for RoutingId " + collaboration.getSender().getId());
			}

			messageToSend.setSenderPartyId(party.getId());
		}
			
		if (!party.isLocal()) {
			throw new PartyManagerException("Party " + party.getPartyName() + " must be a LocalParty");
		}
	}

	/**
	 * Set the Remote party for the remote routing Id
	 * @param messageToSend
	 * @param collaboration
	 * @throws PartyManagerException, throws if failing to get Party obtain routingId	
	 */	
	protected void setRemoteParty(Message messageToSend, BinaryCollaboration collaboration) throws PartyManagerException {
		// ReceiverParty might have already been assigned
		Party party = messageToSend.getReceiverParty();
			
		// Mirrors setLocalParty but requires a remote party; if both routing ids resolve to the
		// same local party, the sender check passes and this one throws.
		if( party == null ) {
			party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getReceiver());

			if (party == null) {
				throw new PartyManagerException("Cannot find Party for RoutingId " + collaboration.getReceiver().getId());
			}

			messageToSend.setReceiverPartyId(party.getId());
		}

		if (party.isLocal()) {
			throw new PartyManagerException("Party " + party.getPartyName() + " must be a RemoteParty");
		}
	}

	/**
	 * Create the packaging Message for the Webservices Protocol Message being packaged 
	 * @param messageToSend
	 * @return packaging Message for the Webservices Protocol Message being packaged 
	 * @throws SOAPException
	 * @throws WSProtocolSenderException
	 * @throws CertificateManagementException 
	 */	
	protected com.elronor.webservices.protocols.ws.soap.axis.Message getPackagingMessage(Message messageToSend) throws SOAPException, WSProtocolSenderException, CertificateManagementException {
		BinaryCollaboration collaboration = messageToSend.getBinaryCollaboration();

		validateRoutingIds(collaboration);
		
		com.elronor.webservices.protocols.ws.soap.axis.Message wsMessage = (com.elronor.webservices.protocols.ws.soap.axis.Message)new MessageFactoryImpl().createMessage();
		// "response" when ws.IsSyncResponse is true, otherwise "request"; set before the payload
		// is added.
		wsMessage.setMessageType(getWsMessageType(messageToSend));
		
		// The payload goes in before the handler chain runs, so handlers see the body and
		// attachments.
		addPayload(wsMessage, messageToSend);
		
		try {
			MessageContext msgContext = createMessageContext(wsMessage, messageToSend);
			SOAPHandlerChain chain = getSoapHandlerChain(messageToSend);

			// With no chain configured the message passes through unchanged.
			if( chain != null ) {
				chain.invoke(msgContext);
			}
			
			
			// The context's current message is taken instead of wsMessage because a handler may
			// have replaced it.
			com.elronor.webservices.protocols.ws.soap.axis.Message currentMessage = (com.elronor.webservices.protocols.ws.soap.axis.Message)msgContext.getCurrentMessage();
			setSoapAction(messageToSend, currentMessage);
			
			return currentMessage;
		} catch (Exception e) {
			// Every failure here, including a WSProtocolSenderException, is wrapped once more.
			throw new WSProtocolSenderException(e);
		} 
	}

	private String getWsMessageType(Message messageToSend) {
		String type = isSynchronousResponse(messageToSend) ? "response" : "request"; 

		if (logger.isDebugEnabled()) {
			logger.debug("getWsMessageType: " + type + " CoreId: " + messageToSend.getCoreId());
		}
		
		return type;
	}

	private SOAPHandlerChain getSoapHandlerChain(Message messageToSend) throws SoapHandlerChainException {
		HandlerChainUtil util = new HandlerChainUtil();
		String wsddFilename = getWsddFilename(messageToSend);
		// The same synchronous-response flag that chose the message type chooses the response or
		// request chain.
		return isSynchronousResponse(messageToSend) ? util.getResponseChain(wsddFilename) 
													: util.getRequestChain(wsddFilename);
	}

	private MessageContext createMessageContext(com.elronor.webservices.protocols.ws.soap.axis.Message wsMessage, Message messageToSend) {
		// A new engine with a NullProvider is built on each call only to host the message context.
		AxisClient tmpEngine = new AxisClient(new NullProvider());				
		MessageContext msgContext = new MessageContext(tmpEngine);
		
		wsMessage.setMessageContext(msgContext);
		msgContext.setCurrentMessage(wsMessage);
		// Pretty-printing is off, namespace prefix optimization is off, and the Collaboration
		// message is exposed to handlers under the "ci." keys, both directly and wrapped.
		msgContext.setProperty("disablePrettyXML", Boolean.TRUE);
		msgContext.setProperty("enableNamespacePrefixOptimization", Boolean.FALSE);
		msgContext.setProperty("ci.message", messageToSend);

		msgContext.setProperty("ci.inlineMessage", new MessageWrapper(messageToSend));
		
		msgContext.setProperty("ci.packagedState", packagedState);
		// Response keys are added only for synchronous responses, so request handlers never see
		// them.
		if (isSynchronousResponse(messageToSend)) {
			msgContext.setProperty("ci.responseMessage", messageToSend);
			msgContext.setProperty("ci.inlineResponseMessage", new MessageWrapper(messageToSend));
		}
		
		return msgContext;
	}

	private void setSoapAction(Message messageToSend, com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage) {
		// Synchronous responses never get a SOAPAction header from this method.
		if (isSynchronousResponse(messageToSend)) {
			return;
		}
		
		// A non-blank collaboration SOAPAction overrides any value the handlers set; otherwise a
		// blank header is added only when the handlers left none, so a handler's value survives.
		if (shouldSetSoapActionFromBinaryCollaboration(messageToSend)) {
			setSoapActionFromBinaryCollaboration(messageToSend, packagingMessage);
		} else if (shouldSetBlankSoapAction(messageToSend, packagingMessage)) {
			setBlankSoapAction(messageToSend, packagingMessage);
		}
	}

	private boolean shouldSetSoapActionFromBinaryCollaboration(Message messageToSend) {
		boolean setSoapAction = !StringUtil.isNullEmptyOrBlank(((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getSoapAction());

		if (logger.isDebugEnabled()) {
			logger.debug("shouldSetSoapActionFromBinaryCollaboration: " + setSoapAction + " CoreId: " + messageToSend.getCoreId());
		}

		return setSoapAction;
	}

	private boolean shouldSetBlankSoapAction(Message messageToSend, com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage) {
		// MimeHeaders.getHeader returns null when no such header exists, hence the null check.
		String [] soapActionHeader = packagingMessage.getMimeHeaders().getHeader("SOAPAction");
		boolean setBlankSoapAction = soapActionHeader == null || soapActionHeader.length == 0;

		if (logger.isDebugEnabled()) {
			logger.debug("shouldSetBlankSoapAction: " + setBlankSoapAction + " CoreId: " + messageToSend.getCoreId());
		}
		
		return setBlankSoapAction;
	}

	private void setSoapActionFromBinaryCollaboration(Message messageToSend, com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage) {
		String soapAction = ((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getSoapAction();
		packagingMessage.getMimeHeaders().setHeader("SOAPAction", soapAction);
		
		if (logger.isDebugEnabled()) {
			logger.debug("SOAPAction for message " + messageToSend.getCoreId() + " " + soapAction);
		}
	}

	private void setBlankSoapAction(Message messageToSend, com.elronor.webservices.protocols.ws.soap.axis.Message packagingMessage) {
		packagingMessage.getMimeHeaders().setHeader("SOAPAction", "");
		
		if (logger.isDebugEnabled()) {
			logger.debug("SOAPAction is blank for message " + messageToSend.getCoreId());
		}
	}

	private boolean isSynchronousResponse(Message messageToSend) {
		// Absent metadata means a normal request.
		boolean isSyncResp = StringUtil.isTrue(messageToSend.getMetadata("ws.IsSyncResponse"));

		if (logger.isDebugEnabled()) {
			logger.debug("isSynchronousResponse: " + isSyncResp + " CoreId: " + messageToSend.getCoreId());
		}
		
		return isSyncResp;
	}
	
	private boolean shouldCompress(Message messageToSend) {
		// Both the non-blank check and StringUtil.isTrue must pass before the attachment is marked
		// gzip.
		boolean compress = !StringUtil.isNullEmptyOrBlank(messageToSend.getMetadata("AxisCompressPayload"))
						   && StringUtil.isTrue(messageToSend.getMetadata("AxisCompressPayload"));

		if (logger.isDebugEnabled()) {
			logger.debug("shouldCompress: " + compress + " CoreId: " + messageToSend.getCoreId());
		}

		return compress;
	}

	private boolean shouldAddPayload(Message messageToSend) {
		// Any location other than DO_NOT_ATTACH_PAYLOAD counts as adding a payload.
		boolean attach = ((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() != PayloadLocation.DO_NOT_ATTACH_PAYLOAD;

		if (logger.isDebugEnabled()) {
			logger.debug("shouldAddPayload: " + attach + " CoreId: " + messageToSend.getCoreId());
		}
		
		return attach;
	}

	private boolean shouldAddPayloadAsAttachment(Message messageToSend) {
		// Only ATTACHMENT sends the payload as an attachment; any other added location goes into
		// the body.
		boolean attach = ((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() == PayloadLocation.ATTACHMENT;

		if (logger.isDebugEnabled()) {
			logger.debug("shouldAddPayloadAsAttachment: " + attach + " CoreId: " + messageToSend.getCoreId());
		}

		return attach;
	}
	
	private String getWsddFilename(Message messageToSend) {
		// The collaboration's WSDD send config file names which handler chain HandlerChainUtil
		// loads.
		return ((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getWsddSendConfigFile();
	}

}
