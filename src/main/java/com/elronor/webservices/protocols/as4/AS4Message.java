package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.tradingengine.transport.TransportClientUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;

/**
 * Base class for AS4Messages (UserMessage/SignalMessage)
 */
public abstract class AS4Message {
	/**
	 * Supplies the core Message whose metadata every method here reads and writes.
	 */
	AS4SOAPHeader messageContainer;
	/**
	 * The envelope for this message.
	 */
	protected SOAPEnvelope envelope;
	/**
	 * The header block for this message.
	 */
	protected SOAPHeader header;
	/**
	 * The body block for this message.
	 */
	protected SOAPBody body;
	/**
	 * The Factory for any OMElement Objects.
	 */
	protected OMFactory fac;
	/**
	 * The Namespace of Ebxml/ebms v3.
	 */
	protected OMNamespace eb;

	/**
	 * UserMessage, PullRequest or Receipt element.
	 */
	protected OMElement messageElement;

	/**
	 * True for a UserMessage, false for signals such as receipts and pull requests.
	 */
	protected boolean isUserMessage;

	/**
	 * Constructor.
	 * 
	 * 
	 * @param pipelineElement
	 *            pipelineElement
	 * @param isUserMessage
	 *            isUserMessage
	 */
	protected AS4Message(AS4SOAPHeader pipelineElement, boolean isUserMessage) {
		this.messageContainer = pipelineElement;
		this.isUserMessage = isUserMessage;
		// Only this constructor fills envelope, header, body, fac and eb from the message context.
		reinitialize(pipelineElement.getMessageContext().getEnvelope());
	}

	/**
	 * Constructor.
	 * 
	 * @param pipelineElement
	 *            pipelineElement
	 * @param messageElement
	 *            messageElement
	 * @param isUserMessage
	 *            isUserMessage
	 */
	protected AS4Message(AS4SOAPHeader pipelineElement, OMElement messageElement, boolean isUserMessage) {
		// Envelope fields stay null here. reinitialize must run before createMessageInfo, which
		// needs fac and eb.
		this.messageContainer = pipelineElement;
		this.messageElement = messageElement;
		this.isUserMessage = isUserMessage;
	}

	/**
	 * Reinitializes the data build from the given new SOAPEnvelope.
	 * 
	 * @param envelope
	 *            The SOAPEnvelope.
	 */
	protected void reinitialize(SOAPEnvelope envelope) {
		this.envelope = envelope;
		this.fac = envelope.getOMFactory();
		// ebMS 3.0 core namespace with prefix "eb". Every element built in this class uses it.
		this.eb = fac.createOMNamespace("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "eb");
		this.header = envelope.getHeader();
		this.body = envelope.getBody();
	}

	/**
	 * Returns the message id of the core message, generating one if missing and appending "@" and the routing id if it
	 * has no "@".
	 * 
	 * @return messageId
	 */
	private String reformatMessageIdIfNecessary() {
		Message message = messageContainer.getMessage();
		String messageId = message.getMetadata("MessageId");

		if (StringUtil.isNullEmptyOrBlank(messageId))
			messageId = UUID.randomUUID().toString();

		// Ids that already contain "@" are returned unchanged. Otherwise "abc" with routing id
		// "R1" becomes "abc@R1".
		if (!messageId.contains("@")) {
			String senderRoutingId = message.getMetadata("SenderRoutingId");
			Message originalMessage = AS4Util.getOriginalMessage(message);

			// On a response, the original message's receiver is this message's sender.
			if (senderRoutingId == null && originalMessage != null) {
				senderRoutingId = originalMessage.getMetadata("ReceiverRoutingId");
			}

			messageId = messageId + "@" + senderRoutingId;

		}

		return messageId;

	}

	/**
	 * Creates the MessageInfo for this message.
	 * 
	 * @return MessageInfo element for this message.
	 * @throws XMLStreamException
	 *             XMLStreamException
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	protected OMElement createMessageInfo() throws XMLStreamException, AS4Exception {
		Message message = messageContainer.getMessage();
		OMElement messageInfo = fac.createOMElement("MessageInfo", eb);
		OMElement timestamp = fac.createOMElement("Timestamp", eb);

		String messageInfoTimestamp = message.getMetadata("ebXML.MessageInfo.Timestamp");
		
		//set a timestamp on the outbound message
		if (StringUtil.isNullEmptyOrBlank(messageInfoTimestamp)) {
			// The Z pattern gives "+0000" in UTC. That suffix is then replaced below, so
			// ".123+0000" ends as ".123Z".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Date now = new Date();

			// ebms timestamps must be set in utc format
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = sdf.format(now);

			// sdf doesn't use Z for utc it uses +0000 remove +0000 and replace it with a Z
			messageInfoTimestamp = date.replaceAll("\\+0000$", "Z");

			// Stored on the message, so later calls reuse the same timestamp and skip this branch.
			message.setMetadata("ebXML.MessageInfo.Timestamp", messageInfoTimestamp);

		}
		timestamp.setText(messageInfoTimestamp);

		OMElement messageId = fac.createOMElement("MessageId", eb);

		//is rerouted?
		if (AS4Util.isReRoutedMessage(message)) {
			//if so set messageid to initial messageid in the refToMessage
			Message reRoutedMessage = message.getRefToMessage();
			// Assumes getRefToMessage is non-null whenever the message counts as rerouted.
			String originalMessageId = reRoutedMessage.getMetadata("MessageId");
			messageId.setText(originalMessageId);
		} else {

			messageId.setText(reformatMessageIdIfNecessary());
		}

		
		//add constructed elements to parent
		messageInfo.addChild(timestamp);
		// Timestamp is added before MessageId, following the ebMS MessageInfo child sequence.
		messageInfo.addChild(messageId);

		// return message info element
		return messageInfo;
	}

	/**
	 * Creates this message.
	 * 
	 * @return OMElement for this message
	 * @throws PartyManagerException
	 *             PartyManagerException
	 * @throws CollaborationManagerException
	 *             CollaborationManagerException
	 * @throws XMLStreamException
	 *             XMLStreamException
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	protected abstract OMElement create() throws PartyManagerException, CollaborationManagerException, XMLStreamException, AS4Exception;

	/**
	 * Prepares creation of this message.
	 * 
	 * @throws AxisFault
	 *             AxisFault
	 * @throws CollaborationManagerException
	 *             CollaborationManagerException
	 * @throws XMLStreamException
	 *             XMLStreamException
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	protected void preCreate() throws AxisFault, CollaborationManagerException, XMLStreamException, AS4Exception {
	}

	/**
	 * Processes the generated message.
	 * 
	 * @param headerBlock
	 *            headerBlock
	 * @throws AxisFault
	 *             AxisFault
	 * @throws CollaborationManagerException
	 *             CollaborationManagerException
	 * @throws XMLStreamException
	 *             XMLStreamException
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	protected void postCreate(SOAPHeaderBlock headerBlock) throws AxisFault, CollaborationManagerException, XMLStreamException, AS4Exception {

		// A message with an original message is a response unless it is rerouted. Only responses
		// are marked as receipts for the core.
		Message message = messageContainer.getMessage();
		Message originalMessage = AS4Util.getOriginalMessage(message);

		// Receipt generation.
		boolean isResponse = (originalMessage != null) && (!AS4Util.isReRoutedMessage(message));

		if (isResponse) {

			// Information for core for generating receipt
			message.setMetadata("RefToMessageId", this.getRefToMessageId());

			message.setMetadata("DocumentType", "Receipt");

			if (StringUtil.isNullEmptyOrBlank(message.getProductionFilename())) {
				// A production filename is generated only when none is set.
				message.setProductionFilename(TransportClientUtil.getOutputFilename(null));
			}
		}
		

		if (isUserMessage) {
			// Keeps the serialized UserMessage XML in the core metadata.
			message.setMetadata("UserMessage", messageElement.toString());
		}

		
		//only set the messageid in the core after constructing our own message _AFTER_ we used the original messageid in the usermessage etc
		message.setMetadata("MessageId", getMessageId());
	}

	/**
	 * Returns the MesssageInfo block of the element in the message.
	 * 
	 * @return the MesssageInfo block of the element in the message.
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	public OMElement getMessageInfoElement() throws AS4Exception {
		return getSafeAS4ChildElement(this.messageElement, "MessageInfo");
	}

	
	/**
	 * returns a not null child element of a Meta-Parameter Parent Element
	 * 
	 * if the result will be null then an AS4Exception of type INVALID_HEADER will be generated/reported
	 * @param parentElement
	 *            parent
	 * @param childElementName
	 *            reqiredElementName
	 * @return OMElement
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	protected OMElement getSafeMFChildElement(OMElement parentElement, String childElementName) throws AS4Exception {
		Message message = messageContainer.getMessage();
		OMElement childElement = AS4Util.getMFChildElement(message, parentElement, childElementName);

		if (childElement == null) {
			// The reported location is the parent's path under the SOAP header, not the missing
			// child's.
			throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing element(" + childElementName + ")", "//SOAPHeader/" + AS4Message.prepareXPath(parentElement));
		}

		return childElement;
	}

	
	/**
	 * returns a not null AS4 child element of the given parent element
	 * 
	 * if the result will be null then an AS4Exception of type INVALID_HEADER will be generated/reported
	 * @param parent
	 *            parent
	 * @param childElementName
	 *            reqiredElementName
	 * @return OMElement
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	protected OMElement getSafeAS4ChildElement(OMElement parent, String childElementName) throws AS4Exception {
		OMElement childElement = AS4Util.getAS4ChildElement(parent, childElementName);

		// Throw exceptions if elements are missing in UserMessage/SignalMessage.
		if (childElement == null) {
			throw new AS4Exception(messageContainer.getMessage(), ErrorType.INVALID_HEADER, "Missing element(" + childElementName + ")", "//SOAPHeader/" + AS4Message.prepareXPath(parent));
		}

		return childElement;
	}

	/**
	 * Creates a XPath representation of the given OMElement.
	 * 
	 * @param element
	 *            element
	 * @return a XPath representation of the given OMElement.
	 */
	public static String prepareXPath(OMElement element) {
		// Returns an empty string for null, for a root element or for any element named "Header"
		// in any namespace. So a path under the header starts there, for example
		// "/eb:Messaging/eb:UserMessage".
		String xPath = "";
		if (element != null) {
			if (element.getParent() == null) {
				return xPath;
			}
			if (element.getLocalName().equals("Header")) {
				return xPath;
			}
			OMContainer parentElement = element.getParent();
			// A non-element parent, such as a document, leaves the path empty.
			if (parentElement instanceof OMElement) {
				String parentXPath = AS4Message.prepareXPath((OMElement)parentElement);
				xPath = parentXPath + "/" + element.getQName().getPrefix() + ":" + element.getQName().getLocalPart();
			}
		}
		return xPath;
	}

	/**
	 * Returns the messageElement for this message.
	 * 
	 * @return the messageElement for this message.
	 */
	public OMElement getMessageElement() {
		return this.messageElement;
	}

	/**
	 * Returns the MessageId from the MessageInfo block.
	 * 
	 * @return the messageId of this message.
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	public String getMessageId() throws AS4Exception {
		Message message = messageContainer.getMessage();
		// get message id string
		OMElement messageIdElement = getSafeAS4ChildElement(getMessageInfoElement(), "MessageId");
		return AS4Util.getNotEmptyElementText(message, messageIdElement);
	}

	/**
	 * get the RefToMessageId from the MessageInfo block.
	 * 
	 * @return  refToMessageId of this message.
	 * @throws AS4Exception
	 *             AS4Exception
	 */
	public String getRefToMessageId() throws AS4Exception {
		OMElement messageInfo = getMessageInfoElement();
		// Unlike MessageId, a missing RefToMessageId element does not throw at this lookup.
		OMElement refToMessageIdElement = AS4Util.getAS4ChildElement(messageInfo, "RefToMessageId");
		return AS4Util.getNotEmptyElementText(messageContainer.getMessage(), refToMessageIdElement);
	}

	/**
	 * is this a usermessage(else signal).
	 * 
	 * @return isUserMessage
	 */
	public boolean isUserMessage() {
		return isUserMessage;
	}

	/**
	 * is this a synchronous signalmessage.
	 * 
	 * @return isSyncSignalMessage
	 */
	public boolean isSyncSignalMessage() {
		//if it is a signal and not sent asynchronously(i.e. by the pulling endpoint) then it is a sync-sync signal(receipt)
		return !isUserMessage() && (messageContainer.getMessage().getRefToMessage() != null);
	}
}
