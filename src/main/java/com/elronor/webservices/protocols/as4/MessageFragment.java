/*
 * Builds and reads the mf:MessageFragment SOAP header that carries one piece of a split AS4
 * message. On the outbound path, create fills a new header block from the message's metadata, and
 * postCreate adds a freshly built UserMessage to the Messaging header. On the inbound path,
 * getMessageId caches GroupId and FragmentNum into metadata. parse then copies the remaining mf
 * children into metadata, checks numeric values, checks the MIME layout and SOAP Body, and
 * compares first-fragment data against other waiting fragments of the same group. Both directions
 * work through the message held by messageContainer, whose metadata is the shared medium between
 * this class, the header helper and later processing.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.providers.jpa.CacheManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class MessageFragment extends AS4Message {
	
	/**
	 * Set only by the outbound constructor; createElementFromMetadata and createMessageHeader
	 * create their elements in it.
	 */
	protected OMNamespace mf = null;
	/**
	 * UserMessage parsed from the same received Messaging header; getMessageId takes its id from
	 * it.
	 */
	private UserMessage userMessageCopy;
	/**
	 * Nested MessageHeader helper, assigned by createMessageHeader when building or by
	 * parseMessageHeader when reading.
	 */
	private FragmentMessageHeader messageHeader;
	/**
	 * Cached GroupId text: create sets it from metadata, and getMessageId fills it from the
	 * element only while it is still null.
	 */
	private String groupId;
	/**
	 * Cached FragmentNum text; create also parses it to an int to decide which children to add.
	 */
	private String fragmentNum;
	
	/**
	 * The header itself is built later by create, so only the mf namespace is prepared here.
	 */
	public MessageFragment(AS4SOAPHeader messageContainer) {
		super(messageContainer, true);
		mf = fac.createOMNamespace("http://docs.oasis-open.org/ebxml-msg/v3.0/ns/mf/2010/04/", "mf");
	}

	/**
	 * Wraps a received mf:MessageFragment element and keeps the UserMessage copy that supplies the
	 * message id.
	 */
	public MessageFragment(AS4SOAPHeader messageContainer, OMElement messageFragment, UserMessage userMessageCopy) throws AS4Exception {
		super(messageContainer, messageFragment, true);
		this.userMessageCopy = userMessageCopy;
	}
	
	/**
	 * Both getters look up the named child of the wrapped element through getSafeMFChildElement;
	 * getMessageId reads their text.
	 */
	public OMElement getMessageGroupIdElement() throws AS4Exception {
		return getSafeMFChildElement(messageElement, "GroupId");
	}
	
	public OMElement getMessageFragmentNumElement() throws AS4Exception {
		return getSafeMFChildElement(messageElement, "FragmentNum");
	}

	/**
	 * The first call also stores GroupId and FragmentNum as message metadata, and FragmentNum must
	 * be a positive int, so a bad value surfaces here. The id comes from the UserMessage copy, or
	 * is null when none was given, as with the outbound constructor.
	 */
	@Override
	public String getMessageId() throws AS4Exception {
		Message message = messageContainer.getMessage();
		// Don't want to retrieve the GroupId and FragmentNum every time this method is called.
		if (groupId == null) {
			groupId = AS4Util.getNotEmptyElementText(message, getMessageGroupIdElement());
			setGroupIdMetadata(groupId);
		}
		if (fragmentNum == null) {
			fragmentNum = AS4Util.getNotEmptyElementText(message, getMessageFragmentNumElement());
			setFragmentNumMetadata(fragmentNum);
		}
		return (userMessageCopy != null) ? userMessageCopy.getMessageId() : null; 
	}

	/**
	 * Adds an empty MessageFragment block to the live envelope header and returns it for create to
	 * fill; mustUnderstand is written in the SOAP 1.2 envelope namespace.
	 */
	private SOAPHeaderBlock createMessageFragmentHeader() throws PartyManagerException, CollaborationManagerException {
		SOAPEnvelope envelope = messageContainer.getMessageContext().getEnvelope();
		SOAPHeader header = envelope.getHeader();
		OMFactory factory = envelope.getOMFactory();
		SOAPHeaderBlock headerBlock = header.addHeaderBlock("MessageFragment", factory.createOMNamespace("http://docs.oasis-open.org/ebxml-msg/v3.0/ns/mf/2010/04/", "mf"));
		OMNamespace soapEnv = factory.createOMNamespace("http://www.w3.org/2003/05/soap-envelope", "soapenv");
		headerBlock.addAttribute("mustUnderstand", "true", soapEnv);

		// Optional id attribute should only be present when the MessageFragment element is not included in a signature
		boolean shouldSign = AS4Util.shouldSign(messageContainer.getMessageContext(), messageContainer.getMessage(), false);
		// The '_' prefix keeps the value a valid XML ID even when the UUID starts with a digit.
		if (!shouldSign)
			headerBlock.addAttribute("id", "_" + UUID.randomUUID().toString(), null);
		
		return headerBlock;
	}

	/**
	 * Children are added in a fixed order: GroupId, then MessageSize and FragmentCount on fragment
	 * 1 only, then FragmentNum, then MessageHeader, Action and the optional compression pair on
	 * fragment 1 only. For fragment 2, only GroupId and FragmentNum are added. Any required
	 * metadata that is missing raises AS4Exception from createElementFromMetadata.
	 */
	@Override
	protected OMElement create() throws PartyManagerException, CollaborationManagerException, XMLStreamException, AS4Exception {
		Message msg = messageContainer.getMessage();
		
		// Create the MessageFragment header
		SOAPHeaderBlock msgFragHdr = createMessageFragmentHeader();
		// Content id of this fragment's payload part; for example, 'abc@host' gives the href
		// 'cid:abc@host' below.
		String fragmentContentId = msg.getMetadata("PayloadMimeContentId");
		
		// Get the required GroupId and FragmentNum metadata
		groupId = msg.getMetadata("GroupId");
		fragmentNum = msg.getMetadata("ebXML.FragmentNum");
		int fragmentNumber;
		// FragmentNum decides which children go in, so it is checked before any child is added;
		// non-numeric text makes Integer.parseInt throw NumberFormatException.
		if (StringUtil.isNullEmptyOrBlank(fragmentNum))
			throw new AS4Exception(msg, ErrorType.OTHER, "ebXML.FragmentNum is missing from the set of metadata");
		else
			fragmentNumber = Integer.parseInt(fragmentNum);
		
		// Add a href attribute to the MessageFragment SOAP Header that points to the MIME payload
		msgFragHdr.addAttribute("href", "cid:" + fragmentContentId, null);
		
		// Add GroupId for each fragment
		msgFragHdr.addChild(createGroupId());
		
		// MessageSize and FragmentCount elements are only required for the first fragment
		if (fragmentNumber == 1) {
			msgFragHdr.addChild(createMessageSize());
			msgFragHdr.addChild(createFragmentCount());
		}
		
		// Add FragmentNum for each fragment
		msgFragHdr.addChild(createFragmentNum());
			
		if (fragmentNumber == 1) {
			// Add the MessageHeader element nested within the first fragment
			msgFragHdr.addChild(createMessageHeader());
	
			// Add the Action element nested within the first fragment
			msgFragHdr.addChild(createAction());

			//Add compression info only for the first fragment
			if(!StringUtil.isNullEmptyOrBlank(msg.getMetadata("SplitCompressionAlgorithm"))){
				// The two compression elements are added together, so SplitCompressedMessageSize
				// must also be present or createElementFromMetadata throws.
				msgFragHdr.addChild(createCompressionAlgorithm());
				msgFragHdr.addChild(createCompressedMessageSize());
			}
		}
		
		// The block already sits in the envelope header from createMessageFragmentHeader, so no
		// element is handed back.
		return null;
	}

	/**
	 * A null Messaging block means no UserMessage copy is added.
	 */
	@Override
	protected void postCreate(SOAPHeaderBlock messagingHeaderBlock) throws AxisFault, CollaborationManagerException, XMLStreamException, AS4Exception {
		// Add a copy of the UserMessage to the Messaging header of each fragment
		if (messagingHeaderBlock != null)
			messagingHeaderBlock.addChild(copyUserMessageFromSrc());
	}
	
	private OMElement createGroupId() throws AS4Exception {
		return createElementFromMetadata("GroupId", "GroupId");
	}
	
	private OMElement createMessageSize() throws AS4Exception {
		return createElementFromMetadata("ebXML.Fragment.SourceMessageSize", "MessageSize");
	}
	
	private OMElement createFragmentCount() throws AS4Exception {
		return createElementFromMetadata("ebXML.FragmentCount", "FragmentCount");
	}
	
	private OMElement createFragmentNum() throws AS4Exception {
		return createElementFromMetadata("ebXML.FragmentNum", "FragmentNum");
	}
	
	private OMElement createMessageHeader() throws AS4Exception {
		messageHeader = new FragmentMessageHeader(messageContainer, fac, mf);
		return messageHeader.createMessageHeaderElement();
	}
	
	private OMElement createAction() throws AS4Exception {
		return createElementFromMetadata("ebXML.Fragment.SourceAction", "Action");
	}

	private OMElement createCompressionAlgorithm() throws AS4Exception{
		return createElementFromMetadata("SplitCompressionAlgorithm", "CompressionAlgorithmType");
	}
	
	private OMElement createCompressedMessageSize() throws AS4Exception{
		return createElementFromMetadata("SplitCompressedMessageSize", "CompressedMessageSize");
	}
	
	/**
	 * Shared builder for the simple mf children. Only a null value is rejected, so an empty string
	 * yields an empty element.
	 */
	private OMElement createElementFromMetadata(String metadataName, String elementName) throws AS4Exception {
		Message message = messageContainer.getMessage();
		String metadataValue = message.getMetadata(metadataName);
		if (metadataValue == null)
			throw new AS4Exception(message, ErrorType.OTHER, metadataName + " is missing from the set of metadata");
		OMElement metadataElement = fac.createOMElement(elementName, mf);
		metadataElement.setText(metadataValue);
		return metadataElement;
	}

	/**
	 * Builds a new UserMessage element from the same container rather than copying an existing
	 * node, and turns PartyManagerException into an AS4Exception with the same text.
	 */
	private OMElement copyUserMessageFromSrc() throws CollaborationManagerException, XMLStreamException, AS4Exception {
		try {
			// Get clone of Message 1
			AS4Message as4Message = new UserMessage(messageContainer);
			return as4Message.create();
		} catch (PartyManagerException e) {
			throw new AS4Exception(messageContainer.getMessage(), ErrorType.OTHER, e.getMessage());
		}
	}
	
	private void setGroupIdMetadata(String groupId) throws AS4Exception {	
		Message message = messageContainer.getMessage();
		message.setMetadata("GroupId", groupId);
	}

	
	/**
	 * Each inbound setter finds the mf child, requires non-empty text via AS4Util, stores it as
	 * metadata and then validates it. Because the value is stored before validation, a rejected
	 * value is still left in metadata.
	 */
	private void setMessageSizeMetadata() throws AS4Exception {	
		Message message = messageContainer.getMessage();
		OMElement messageSizeElement = AS4Util.getMFChildElement(message, messageElement, "MessageSize");
		String messageSize = AS4Util.getNotEmptyElementText(message, messageSizeElement);
		message.setMetadata("ebXML.MessageSize", messageSize);
		// Example: '1048576' passes, while '0', '-5' or '1.5' raise VALUE_INCONSISTENT.
		validateElementValueAsLong("MessageSize", messageSize);
	}
	
	private void setFragmentCountMetadata() throws AS4Exception {
		Message message = messageContainer.getMessage();
		OMElement fragmentCountElement = AS4Util.getMFChildElement(message, messageElement, "FragmentCount");
		String fragmentCount = AS4Util.getNotEmptyElementText(message, fragmentCountElement);
		message.setMetadata("ebXML.FragmentCount", fragmentCount);
		// A zero, negative or non-numeric count is reported as BAD_FRAGMENT_COUNT.
		validateElementValueAsInt("FragmentCount", fragmentCount, ErrorType.BAD_FRAGMENT_COUNT);
	}
	
	private void setFragmentNumMetadata(String fragmentNum) throws AS4Exception {
		Message message = messageContainer.getMessage();
		message.setMetadata("ebXML.FragmentNum", fragmentNum);
		// Called from getMessageId, not from parse; a bad number raises BAD_FRAGMENT_NUM.
		validateElementValueAsInt("FragmentNum", fragmentNum, ErrorType.BAD_FRAGMENT_NUM);
	}
	
	private void setActionMetadata() throws AS4Exception {
		Message message = messageContainer.getMessage();
		OMElement actionElement = AS4Util.getMFChildElement(message, messageElement, "Action");
		String action = AS4Util.getNotEmptyElementText(message, actionElement);
		// Stored under the same key that create reads for the outbound Action element.
		message.setMetadata("ebXML.Fragment.SourceAction", action);
	}

	private void setCompressionAlgorithmMetadata() throws AS4Exception{
		Message message = messageContainer.getMessage();
		OMElement compressTypeElement = AS4Util.getMFChildElement(message, messageElement, "CompressionAlgorithmType");
		String compressType = AS4Util.getNotEmptyElementText(message, compressTypeElement);
		message.setMetadata("SplitCompressionAlgorithm", compressType);
		// Only 'gzip' is accepted; the null test skips the check when the element is absent.
		if(compressTypeElement != null && !"gzip".equals(compressType)) {
      		String description = "Unexpected value for mf:MessageFragment/mf:CompressionAlgorithmType='" + compressType
      		       		+ "', expecting 'gzip'";
			throw new AS4Exception(message, ErrorType.DECOMPRESSION_ERROR, description,  "//SOAPHeader/mf:MessageFragment");

		}
	}
	
	private void setCompressedMessageSizeMetadata() throws AS4Exception{
		Message message = messageContainer.getMessage();
		OMElement compressSizeElement = AS4Util.getMFChildElement(message, messageElement, "CompressedMessageSize");
		String compressSize = AS4Util.getNotEmptyElementText(message, compressSizeElement);
		message.setMetadata("SplitCompressedMessageSize", compressSize);
		// Same positive-long rule as MessageSize, reported as VALUE_INCONSISTENT.
		validateElementValueAsLong("CompressedMessageSize", compressSize);
	}
	
	/**
	 * Replaces any messageHeader set earlier with one built from the received nested element.
	 */
	private void parseMessageHeader() throws AS4Exception {
		// Parse the nested MessageHeader element
		OMElement messageHeaderElement = getMessageHeaderElement();
		messageHeader = new FragmentMessageHeader(messageContainer, messageHeaderElement);
		messageHeader.parse();
	}
	
	public OMElement getMessageHeaderElement() throws AS4Exception {
		Message message = messageContainer.getMessage();
		return AS4Util.getMFChildElement(message, messageElement, "MessageHeader");
	}

	/**
	 * The setters fill the metadata that validateDuplicateMetadata reads later, and that check
	 * runs last, so a fragment failing an earlier check never takes the group token. GroupId is
	 * not set here; validateDuplicateMetadata reads the value that getMessageId stored.
	 */
	public void parse() throws AS4Exception {
		// Set fragment metadata from the inbound MessageFragment header
		setMessageSizeMetadata();
		setFragmentCountMetadata();
		setActionMetadata();
		setCompressionAlgorithmMetadata();
		setCompressedMessageSizeMetadata();
		
		// Parse the message header
		parseMessageHeader();
		
		// Validate the href reference and the MIME structure of the inbound message
		validateFragmentStructure();
		
		validateDuplicateMetadata();
	}
	

	/**
	 * Blank input is accepted, which lets optional elements be absent; otherwise the text must
	 * parse as an int greater than zero. Example: '3' passes, while '0' or 'x' throws with the
	 * given error type. The AS4Exception thrown inside the try is not a NumberFormatException, so
	 * it passes the catch unchanged.
	 */
	private void validateElementValueAsInt(String elementName, String intValue, ErrorType errorType) throws AS4Exception {
		if (StringUtil.isNullEmptyOrBlank(intValue))
			return;
		Message message = messageContainer.getMessage();
		try {
			int intVal = Integer.parseInt(intValue);
			if (intVal <= 0)
				throw new AS4Exception(
						message,
						errorType,
						"Invalid value ('" + intValue + "') for " + elementName,
						"//SOAPHeader/mf:MessageFragment");
		}
		catch (NumberFormatException e) {
			throw new AS4Exception(
					message,
					errorType,
					"Invalid value ('" + intValue + "') for " + elementName,
					"//SOAPHeader/mf:MessageFragment");
		}
	}
	
	/**
	 * Long counterpart used for byte sizes. A value such as '3000000000' passes here, though it
	 * would overflow the int check.
	 */
	private void validateElementValueAsLong(String elementName, String longValue) throws AS4Exception {
		if (StringUtil.isNullEmptyOrBlank(longValue))
			return;
		Message message = messageContainer.getMessage();
		try {
			long longVal = Long.parseLong(longValue);
			if (longVal <= 0)
				throw new AS4Exception(
						message,
						ErrorType.VALUE_INCONSISTENT,
						"Invalid value ('" + longValue + "') for " + elementName,
						"//SOAPHeader/mf:MessageFragment");
		}
		catch (NumberFormatException e) {
			throw new AS4Exception(
					message,
					ErrorType.VALUE_INCONSISTENT,
					"Invalid value ('" + longValue + "') for " + elementName,
					"//SOAPHeader/mf:MessageFragment");
		}
	}
	
	/**
	 * Rejects this fragment when another waiting fragment of its group already carries a message
	 * size, compression info, source action or source content type that this fragment also
	 * carries. All values are read from this message's metadata; SourceContentType is not set in
	 * this class.
	 */
	private void validateDuplicateMetadata() throws AS4Exception {
		Message message = messageContainer.getMessage();
		String groupId = message.getMetadata("GroupId");
		String messageSize = message.getMetadata("ebXML.MessageSize");
		String compressType = message.getMetadata("SplitCompressionAlgorithm");
		String compressSize = message.getMetadata("SplitCompressedMessageSize");
		String action = message.getMetadata("ebXML.Fragment.SourceAction");
		String contentType = message.getMetadata("ebXML.Fragment.SourceContentType");
		
		// Hold a token for the GroupId while checking the other fragments of the group
		try {
			// The token keyed by GroupId is held for the whole comparison and returned in the
			// finally block on every path, including the exceptions thrown inside.
			TokenManager.getInstance().getToken(groupId);
			AS4InboundGroup inboundGroup = AS4FragmentGroupManager.getInboundGroup(groupId);

			// When no group is found, the comparison is skipped entirely.
			if(inboundGroup != null) {
				if(inboundGroup.isClosed() || inboundGroup.isTerminated())				
					throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_GROUP, "Received Fragment relates to a group that was previously processed");
				
				// Only the fragments fetched with the 'WaitingProcessing' argument are compared.
				List<SequenceMessage> sequenceMessagePage = AS4FragmentGroupManager.getSequenceMessages(inboundGroup, "WaitingProcessing", 3);
							
				ErrorType errorType = null;
				for(SequenceMessage sequenceMessage : sequenceMessagePage) {
					
					Message fragmentMessage = sequenceMessage.getMessage(); 
					// The cached entry is invalidated and the message refreshed, so the metadata
					// read below comes from the refreshed message.
					CacheManager.invalidateCachedObject(fragmentMessage, false);
					fragmentMessage.refresh();
					//Message size
					if(!(StringUtil.isNullEmptyOrBlank(messageSize))) {
						String dupMessageSize = fragmentMessage.getMetadata("ebXML.MessageSize");
						if(!(StringUtil.isNullEmptyOrBlank(dupMessageSize))) 
							errorType = ErrorType.DUPLICATE_MESSAGE_SIZE;
					}
					//Compression Type
					if(errorType == null && !(StringUtil.isNullEmptyOrBlank(compressType))) {
						String dupCompressType = fragmentMessage.getMetadata("SplitCompressionAlgorithm");
						if(!(StringUtil.isNullEmptyOrBlank(dupCompressType)))
							errorType = ErrorType.DUPLICATE_COMPRESSION_INFO;
					}
					//Compressed message size
					if(errorType == null && !(StringUtil.isNullEmptyOrBlank(compressSize))) {
						String dupCompressSize = fragmentMessage.getMetadata("SplitCompressedMessageSize");
						if(!(StringUtil.isNullEmptyOrBlank(dupCompressSize)))
							errorType = ErrorType.DUPLICATE_COMPRESSION_INFO;
					}
					//Action type
					if(errorType == null && !(StringUtil.isNullEmptyOrBlank(action))) {
						String dupAction = fragmentMessage.getMetadata("ebXML.Fragment.SourceAction");
						if(!(StringUtil.isNullEmptyOrBlank(dupAction)))
							errorType = ErrorType.DUPLICATE_ACTION;
					}
					//Content type
					if(errorType == null && !(StringUtil.isNullEmptyOrBlank(contentType))) {
						String dupContentType = fragmentMessage.getMetadata("ebXML.Fragment.SourceContentType");
						if(!(StringUtil.isNullEmptyOrBlank(dupContentType)))
							errorType = ErrorType.DUPLICATE_MESSAGE_HEADER;
					}
					// The throw happens on the first offending fragment, so errorType never
					// carries over to the next iteration.
					if(errorType != null)
						throw new AS4Exception(message, errorType, errorType.getDescription());
				}
			}
		} finally {
			TokenManager.getInstance().returnToken(groupId);
		}
	}
	
	/**
	 * Only an href of the form 'cid:...' that names a real payload part passes. A missing or blank
	 * href, a '#' reference or any other scheme fails as BAD_FRAGMENT_STRUCTURE.
	 */
	private void validateFragmentStructure() throws AS4Exception {
		Message message = messageContainer.getMessage();
		// Obtain the href value that points to the MIME part/SOAP Body
		OMAttribute hrefAttr = messageElement.getAttribute(new QName(null, "href"));
		if (hrefAttr == null)
			throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
					"No href attribute present in mf:MessageFragment element",
					"//SOAPHeader/mf:MessageFragment");
		String contentId = hrefAttr.getAttributeValue();
		if (StringUtil.isNullEmptyOrBlank(contentId))
			throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
					"href attribute in mf:MessageFragment element is empty string",
					"//SOAPHeader/mf:MessageFragment/@href");
		
		if (contentId.startsWith("#")){
			throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
					"href attribute in mf:MessageFragment element references SOAP Body",
					"//SOAPHeader/mf:MessageFragment/@href");
		}
		
		if (contentId.startsWith("cid:")) {
			validateMimePart(contentId);
			
			// If we did not run into an exception checking the MIME parts then the MIME part and SOAP Header are present.
			// Verify that the SOAP body is empty.
			SOAPEnvelope envelope = messageContainer.getMessageContext().getEnvelope();
			SOAPBody body = envelope.getBody();
			Iterator itr = body.getChildElements();
			// The Body must have no child elements and no non-blank text; whitespace alone is
			// allowed.
			if (itr.hasNext() || !StringUtil.isNullEmptyOrBlank(envelope.getBody().getText())) {
				throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
						"SOAP Body is not empty", "/SOAPEnvelope");
			}
		} else {
			throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
					"href attribute value in mf:MessageFragment element is missing a cid: prefix - //SOAPHeader/mf:MessageFragment/@href");
		}
		
		return;
	}
	
	/**
	 * Together, the checks require exactly two parts: the referenced part must be found after the
	 * first, and more than two fails. The first part's base type must match the attachment spec
	 * type when that is set. Every later part must be application/octet-stream, and the referenced
	 * one must carry data. Example: parts [root, p1] with href 'cid:p1' pass.
	 */
	@SuppressWarnings("unchecked")
	private void validateMimePart(String contentId) throws AS4Exception {
		MessageContext msgContext = messageContainer.getMessageContext();
		Message message = messageContainer.getMessage();
		try {
			Attachments attachments = msgContext.getAttachmentMap();
			String[] contentIds = attachments.getAllContentIDs();
			// A null id list is treated as no MIME parts at all.
			if (contentIds == null)
				throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
						"href attribute in MessageFragment element exists, but no mime parts are present",
						"//SOAPHeader/mf:MessageFragment/@href");
			else {
				int count = 0;
				boolean mimeContentIdFound = false;
				// Example: 'cid:p1@host' becomes 'p1@host', the value compared with each
				// attachment id.
				contentId = contentId.substring(4); // Remove the cid: prefix from the contentId
				
				for(String mimeContentId: contentIds) {
					DataHandler attachmentHandler = msgContext.getAttachment(mimeContentId);
					String contentType = attachmentHandler.getContentType();
					ContentType ct = null;
					try {
						// The header may carry parameters; getBaseType below compares only
						// type/subtype, so 'application/octet-stream; name=f' passes.
						ct = new ContentType(contentType);
					} catch (ParseException pe) {
						// An unparsable content type leaves ct null and is reported below
					}
					
					// The href attribute should never reference the SOAP Header mime part. Given the first mime part
					// is always the SOAP Header, skip verifying the contentId.
					// Only verify the contentId for subsequent mime parts.
					if (count != 0) {
						if(mimeContentId != null && mimeContentId.equals(contentId)) {
							if (AS4MessageValidator.hasData(attachmentHandler))
								mimeContentIdFound = true;
							else
								throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE, "Unable to resolve reference to SOAP attachment with content Id:" + mimeContentId, "//SOAPHeader/mf:MessageFragment/@href");
						}
	
						// Applied to every part after the first, so a third part of another type
						// fails here before the count check.
						if (ct == null || !"application/octet-stream".equals(ct.getBaseType()))
							throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE, "Invalid value '" + contentType + "' for Content-Type header of fragment payload " +
									"MIME part, expecting '" + "application/octet-stream" + "'");
					} else {
						// Fragment header must match the attachment spec type
						String fragmentType = msgContext.getAttachmentMap().getAttachmentSpecType();
						// A null spec type turns off the comparison, but an unparsable header
						// still fails.
						if (ct == null || (fragmentType != null && !fragmentType.equals(ct.getBaseType())))
							throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE, "Invalid value '" + contentType + "' for Content-Type header of fragment SOAP header " +
									"MIME part, expecting '" + fragmentType + "'");
					}
					count++;
				}
				
				// More than two parts fails even when the referenced part was found.
				if (count > 2)
					throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE, 
							"Mime part other than the fragment header and fragment payload are present",
							"//SOAPHeader/mf:MessageFragment/@href");
				if (!mimeContentIdFound)
					throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE,
							"Content ID " + contentId + " not found in mime content Id list - //SOAPHeader/mf:MessageFragment/@href");
			}
		} catch (IOException e) {
			// An IOException while reading attachments is reported as a structure error on the
			// href.
			throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE, e.getMessage(),
					"//SOAPHeader/mf:MessageFragment/@href");
		}
	}
}
