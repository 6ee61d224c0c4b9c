package com.elronor.webservices.protocols.ebxml.validators;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.webservices.protocols.ebxml.AckRequested;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.EbxmlConstants;
import com.elronor.webservices.protocols.ebxml.ErrorCodeType;
import com.elronor.webservices.protocols.ebxml.ErrorList;
import com.elronor.webservices.protocols.ebxml.Manifest;
import com.elronor.webservices.protocols.ebxml.MessageStatusType;
import com.elronor.webservices.protocols.ebxml.PartyId;
import com.elronor.webservices.protocols.ebxml.Reference;
import com.elronor.webservices.protocols.ebxml.Service;
import com.elronor.webservices.protocols.ebxml.SeverityType;
import com.elronor.webservices.protocols.ebxml.StatusRequest;
import com.elronor.webservices.protocols.ebxml.StatusResponse;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlErrorMsg;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.apache.log4j.Logger;

/**
 * This class provides a default validator for performing service level validation on
 * ebXML Messaging Service 2.x compliant messages.
 * 
 */

public class Ebxml2MsgSemanticsValidator implements MsgSemanticsValidator {
	/**
	 * Filled by each constructor as well as shared by every instance, so building a second
	 * validator puts the same entries again.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ebxml.validators.Ebxml2MsgSemanticsValidator");
	/**
	 * Local names of the header elements this MSH understands. Any header marked mustUnderstand
	 * whose local name is not listed here is reported.
	 */
	private static final Map validSOAPModules = new HashMap();
	/**
	 * When false, the PartyId URI checks are skipped entirely. It defaults to true unless the
	 * system property read below overrides it.
	 */
	private boolean validatePartyIds = true;
	
	/**
	 * Constructs new instance of this class.
	 */
	public Ebxml2MsgSemanticsValidator() {
		Ebxml2MsgSemanticsValidator.validSOAPModules.put("MessageHeader", Boolean.TRUE);
		Ebxml2MsgSemanticsValidator.validSOAPModules.put("AckRequested", Boolean.TRUE);
		Ebxml2MsgSemanticsValidator.validSOAPModules.put("Acknowledgment", Boolean.TRUE);
		Ebxml2MsgSemanticsValidator.validSOAPModules.put("SyncReply", Boolean.TRUE);
		Ebxml2MsgSemanticsValidator.validSOAPModules.put("ErrorList", Boolean.TRUE);
		// Only a non-blank value changes the default, so an unset or blank property leaves party
		// id validation switched on.
		final String strict = System.getProperty("ebxml.strict.partyId.validation");
		if (!StringUtil.isNullEmptyOrBlank(strict)) {
			validatePartyIds = MessageUtil.parseBoolean(strict);
		}
	}
	
	/**
	 * @see com.elronor.webservices.protocols.ebxml.validators.MsgSemanticsValidator#validate(com.elronor.collaboration.Message, com.elronor.webservices.protocols.ebxml.Ebxml2Message)
	 */
	@Override
	public Message validate(Message receivedMessage, Ebxml2Message receivedEbxmlMessage)
		throws MsgSemanticsValidatorException {
		Message error = null;
		try {
			// Any exception raised by the checks, including runtime ones, is wrapped, so callers
			// only ever see MsgSemanticsValidatorException. A null result means the message passed
			// every check.
			error = validateMessageSemantics(receivedMessage, receivedEbxmlMessage);
		} catch (Exception e) {
			throw new MsgSemanticsValidatorException("validate caught Exception", e);
		}
		return error;
	}
	
	// validate semantics of received message per ebxml message spec v2.0
	protected Message validateMessageSemantics(Message receivedMessage, Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {
		
		// The checks run in this fixed order and stop at the first one that returns an error, so
		// at most one error is returned and later checks never run. Each failing check has already
		// called reject on the received message before returning.
		Message errorMsg = validateSOAPModules(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateHeader(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateTimeToLive(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateURIElements(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateElementInteraction(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateManifest(receivedMessage, ebxmlMessage);
		return errorMsg;
	}
	
	
	// loop through the SOAPHeader elements and validate them
	protected Message validateSOAPModules(Message receivedMessage, Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {
		
		Message errorMsg = null;
		
		// iterate over the SOAPHeader child elements
		SOAPHeader header = EbxmlUtil.getHeader(ebxmlMessage);
		// Children that are not SOAPElements, such as text nodes, are skipped below.
		Iterator children = header.getChildElements();
		SOAPElement module = null;
		while (children.hasNext()) {
			Object next = children.next();
			
			// skip non-SOAPElements
			if (!(next instanceof SOAPElement)) {
				continue;
			}
			
			module = (SOAPElement) next;
			Name fullName = module.getElementName();
			String name = module.getElementName().getLocalName();
			// mustUnderstand is read only from the SOAP 1.1 envelope namespace, so an attribute of
			// that name in another namespace is ignored.
			String mu =	module.getAttributeValue(SOAPName.create("mustUnderstand", "http://schemas.xmlsoap.org/soap/envelope/"));
			
			// ebxml says:
			//	MUST validate any elements that are defined in the message header namespace <eb:...>. 
			//
			//  MAY validate the structure of handler-specific product extensions to the optional
			//  header elements defined in this specification based upon an agreement bilateral to 
			//  the communicating parties.  
			//
            //  MAY check for the presence of mustUnderstand attribute. If the MSH is able to 
			//  detect the mustUnderstand="true", the MSH MUST confirm that the element was understood 
			//  by its receiver by generating an error with errorCode ＇SOAP:MustUnderstand＇ and 
			//  severity of ＇Error＇, if the element was not schema-valid. 
			
			if (!StringUtil.isNullEmptyOrBlank(mu) &&
				MessageUtil.parseBoolean(mu) &&
				!isValidSOAPModule(name)) {
				// Reached only for an element marked mustUnderstand true whose local name is not
				// in validSOAPModules. The namespace is not compared, so any prefix with a listed
				// local name passes.
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + fullName.getQualifiedName(),
					ErrorCodeType.NOT_SUPPORTED,
					SeverityType.ERROR,
					fullName.getQualifiedName() + " not understood by this MSH");
				// The loop does not stop here. Each further unknown module rejects the message
				// again and replaces errorMsg, so the last one found is returned.
				String error = "Encountered SOAP Module that is not understood: " + fullName.getQualifiedName();
				
				logger.error(error);
				receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure, 
									   new ExtendedEventContent("Error", error));
				
			} 

		}
		return errorMsg;
	}
	
	
	// validate the ebXML version given in the MessageHeader
	protected Message validateHeader(Message receivedMessage, 
									 Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {
		
		Message errorMsg = null;
		
		String ebxmlVersion = ebxmlMessage.getVersion();
		// Exact string match, so a missing version (null) or any other spelling such as "2" fails.
		if (!"2.0".equals(ebxmlVersion)) {
			// ebxml says:
			// 	The MSH MAY check for syntactic correctness of the SOAP and ebXML SOAP 
			// extension Elements with respect to their XML Schema definitions (for the 
			// version of the Specification to which its communication partner is compliant).
			
			String error = "Version " + ebxmlVersion + " not supported by this MSH";
			errorMsg = createErrorMessage(
				receivedMessage,
				ebxmlMessage,
				"//SOAPHeader/eb:MessageHeader/@version",
				ErrorCodeType.NOT_SUPPORTED,
				SeverityType.ERROR,
				error);

			logger.error(error);
			receivedMessage.reject(EventType.Messaging_Message_InvalidPayload_XmlParsingFailure, 
								   new ExtendedEventContent("Error", error));
		}

		return errorMsg;
	}
	
	
	private Message validateTimeToLive(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException  {

		Message errorMsg = null;
		
		// ebxml specification says
		//   A MSH MUST NOT attempt to deliver a message that has aged. The MSH MUST be able to detect 
		//   aged messages and respond with an error (see Section 6.5).
		Date timeToLive = ebxmlMessage.getTimeToLive();
		if (timeToLive != null) {
			logger.debug("validateTimeToLive determining if TimeToLive for the inbound ebXML message has expired");
			long currMilli = System.currentTimeMillis();
			// The message has expired only when strictly past its TTL, so a TTL equal to the
			// current millisecond still passes. A message with no TimeToLive never ages.
			if (currMilli > timeToLive.getTime()) {
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/eb:MessageHeader/eb:MessageData/eb:TimeToLive",
					ErrorCodeType.TIME_TO_LIVE_EXPIRED,
					SeverityType.ERROR,
					"TimeToLive has expired: " + timeToLive.toString());

				String error = "TimeToLive has expired: " + timeToLive.toString();
				logger.error(error);
				receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_IntegrityCheckFailed,
									   new ExtendedEventContent("Error", error));

			}
		}
		return errorMsg;
	}

	
	private Message validateURIElements(
		Message receivedMessage, 
		Ebxml2Message ebxmlMessage) 
		throws SOAPException, IOException {
		
		// Service is checked before the PartyIds, so a Service failure skips the PartyId check.
		Message errorMsg = validateServiceElement(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validatePartyIdElements(receivedMessage, ebxmlMessage);
		return errorMsg;
	}
	

	private Message validateServiceElement(
		Message receivedMessage, 
		Ebxml2Message ebxmlMessage) 
		throws SOAPException, IOException {
		
		Message errorMsg = null;

		// ebxml specification says
		// 	it SHOULD be a URI that follows the guidelines defined in [RFC2396]. 
		// 	The eb:type attribute is OPTIONAL and if present SHOULD have the value 
		//	of "string" which just represents a string value
		
		Service service = ebxmlMessage.getService();
		String qualifiedName = service.getElementName().getQualifiedName();
		// A value that is not a URI is accepted only when eb:type is non-blank. With a type
		// present, any string is accepted.
		if (!MessageUtil.isURI(service.getService()) && StringUtil.isNullEmptyOrBlank(service.getServiceType())) {
			String error = qualifiedName + " must be a URI if the eb:type attribute is not present";
			errorMsg = createErrorMessage(
				receivedMessage,
				ebxmlMessage,
				"//SOAPHeader/" + qualifiedName,
				ErrorCodeType.INCONSISTENT,
				SeverityType.ERROR,
				error);

			logger.error("validateURIElements failed: " + error);
			receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
								   new ExtendedEventContent("Error", "validateURIElements failed: " + error));

		}
		return errorMsg;
	}


	private Message validatePartyIdElements(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException  {
		
		Message errorMsg = null;
		
		// Only the PartyIds under From are checked, and the first one that fails ends the loop.
		if (validatePartyIds) {
			Iterator it = ebxmlMessage.getFrom().getPartyIds();
			PartyId partyId = null;
			while (it.hasNext()) {
				partyId = (PartyId) it.next();
				// The party label comes from the PartyId's own prefix: prefix "eb" gives
				// "eb:From". It is used to build the error location.
				errorMsg = validatePartyIdElement(receivedMessage, ebxmlMessage, partyId, partyId.getElementName().getPrefix() + ":From");
				if (errorMsg != null) {
					return errorMsg;
				}
			}
		}
		return errorMsg;
	}
	

	private Message validatePartyIdElement(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage,
		PartyId partyId,
		String party)
		throws SOAPException, IOException  {
		
		// ebxml specification says
		// 	it SHOULD be a URI that follows the guidelines defined in [RFC2396]. 
		// 	The eb:type attribute is OPTIONAL and if present SHOULD have the value 
		//	of "string" which just represents a string value
		
		Message errorMsg = null;
		
		// Party "eb:From" and element eb:PartyId give "eb:From/eb:PartyId".
		String qualifiedName = party + "/" + partyId.getElementName().getQualifiedName();
		if (!MessageUtil.isURI(partyId.getPartyId()) && StringUtil.isNullEmptyOrBlank(partyId.getType())) {
			String error = "//SOAPHeader/" + qualifiedName + " must be a URI if the eb:type attribute is not present";
			errorMsg = createErrorMessage(
				receivedMessage,
				ebxmlMessage,
				"//SOAPHeader/" + qualifiedName,
				ErrorCodeType.INCONSISTENT,
				SeverityType.ERROR,
				error);
			
			logger.error("validatePartyIdElements failed: " + error);
			receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
								   new ExtendedEventContent("Error", "validatePartyIdElements failed: " + error));
		}
		return errorMsg;
	}
	

	protected Message validateElementInteraction(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {
			
		// These interaction checks also stop at the first error. ErrorList conflicts are reported
		// ahead of AckRequested, SyncReply and the status checks.
		Message errorMsg = validateErrorListInteraction(receivedMessage,ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateAckRequestedInteraction(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateSyncReplyInteraction(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateStatusRequestInteraction(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}
		
		errorMsg = validateStatusResponseInteraction(receivedMessage, ebxmlMessage);
		if (errorMsg != null) {
			return errorMsg;
		}

		return null;
	}

	
	private Message validateErrorListInteraction(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {

		Message errorMsg = null;
		
		ErrorList errorList = ebxmlMessage.getErrorList();
		if (errorList != null) {
			
			// ebxml specification says
			// 	ebxml:Manifest .... Reference elements for payload data MUST NOT be present if 
			//  the eb:ErrorList element is present and the value of the highestSeverity attribute 
			//  on the eb:ErrorList element is ＇Error＇.
			//
			//  eb:ErrorList MUST NOT be present with the eb:AckRequested element.

			String qualifiedName = errorList.getElementName().getQualifiedName();
			
			// A Manifest being present is enough to fail here, whatever it references. When both
			// conflicts apply, only the Manifest one is reported and the AckRequested branch is
			// not reached.
			if (errorList.getHigestSeverity().equals(SeverityType.ERROR) &&
				ebxmlMessage.getManifest() != null) {
				String error = qualifiedName + " with highestSeverity set to Error cannot be present with the Manifest element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);

				logger.error("validateErrorListInteraction failed: " + error);
				receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
									   new ExtendedEventContent("Error", "validateErrorListInteraction failed: " + error));

			} else if (ebxmlMessage.getAckRequested() != null) {
				String error = qualifiedName + " cannot be present with the AckRequested element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);

				logger.error("validateErrorListInteraction failed: " + error);
				receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
									   new ExtendedEventContent("Error", "validateErrorListInteraction failed: " + error));
			}
		}
		return errorMsg;
	}
	
	
	private Message validateAckRequestedInteraction(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage) 
		throws SOAPException, IOException {
		
		Message errorMsg = null;
		
		AckRequested ackReqeuested = ebxmlMessage.getAckRequested();
		if (ackReqeuested != null) {
			
			// ebxml specification says
			// 	eb:AckRequested MUST NOT be present with the eb:Acknowledgment element 
			// 	when the message does not contain payloads (Payload Container and/or 
			//  Reference elements for external payloads).
			
			String qualifiedName = ackReqeuested.getElementName().getQualifiedName();
			
			// Payloads are judged only by whether any attachment part exists.
			if (ebxmlMessage.getAcknowledgment() != null &&
				!ebxmlMessage.getAttachments().hasNext()) {
				String error = qualifiedName + " cannot be present with the Acknowledgment element when no payload attachments are present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);

				logger.error("validateAckRequestedInteraction failed: " + error);
				receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
									   new ExtendedEventContent("Error", "validateAckRequestedInteraction failed: " + error));
			}
		}
		return errorMsg;
	}

	
	private Message validateSyncReplyInteraction(
		Message receivedMessage, 
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {
		
		Message errorMsg = null;
		
		// SyncReply comes back as a boolean, so its element name is built from the ebXML namespace
		// rather than read from the message.
		boolean syncReply = ebxmlMessage.getSyncReply();
		if (syncReply) {

			// ebxml specification says
			// 	eb:SyncReply MUST be ignored on receipt if the message is also including an eb:MessageOrder
			// element.

			String qualifiedName = SOAPName.create("SyncReply", EbxmlConstants.EBXML_NAMESPACE).getQualifiedName();
			
			if (ebxmlMessage.getMessageOrder() != null) {
				String error = qualifiedName + " cannot be present with the MessageOrder element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);

				logger.error("validateSyncReplyInteraction failed: " + error);
				receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
									   new ExtendedEventContent("Error", "validateSyncReplyInteraction failed: " + error));
			}
		}
		return errorMsg;
	}
	

	private Message validateStatusRequestInteraction(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {
		
		Message errorMsg = null;
		
		StatusRequest statusRequest = ebxmlMessage.getStatusRequest();
		if (statusRequest != null) {

			// ebxml specification says
			//	eb:StatusRequest MUST NOT be present with an eb:Manifest element.
			//
			//	eb:StatusRequest MUST NOT be present with an eb:ErrorList element.
			//
			//	eb:StatusRequest MUST NOT be present with an 
			//	eb:StatusResponse element
			
			String qualifiedName = statusRequest.getElementName().getQualifiedName();

			// Only the first matching conflict is reported, in the order Manifest, ErrorList,
			// StatusResponse, and reject is called once after the chain. An ErrorList of any
			// severity conflicts here.
			String error = null;
			if (ebxmlMessage.getManifest() != null) {
				error = qualifiedName + " cannot be present with the Manifest element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);
				
			} else if (ebxmlMessage.getErrorList() != null) {
				error = qualifiedName + " cannot be present with the ErrorList element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);

			} else if (ebxmlMessage.getStatusResponse() != null) {
				error = qualifiedName + " cannot be present with the StatusResponse element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);
			} 					

			if (errorMsg != null) {
				logger.error("validateStatusRequestInteraction failed: " + error);
				receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
									   new ExtendedEventContent("Error", "validateStatusRequestInteraction failed: " + error));
			}
		}
		return errorMsg;
	}


	private Message validateStatusResponseInteraction(
		Message receivedMessage,
		Ebxml2Message ebxmlMessage)
		throws SOAPException, IOException {

		Message errorMsg = null;
		
		StatusResponse statusResponse = ebxmlMessage.getStatusResponse();
		if (statusResponse != null) {
			
			// ebxml specification says
			//	eb:StatusResponse MUST NOT be present with an eb:Manifest element.
			//	
			//	eb:StatusResponse MUST NOT be present with an eb:ErrorList element 
			//	that has the highestSeverity attribute set to ＇Error＇.
			//	
			//	eb:StatusResponse MUST NOT be present with an eb:StatusRequest element.
			//
			//	The eb:Timestamp element SHOULD only be present if the eb:RefToMessageId 
			//  is present, unless it is an error in response to a message in which case 
			//  it then MUST NOT be present.

			String qualifiedName = statusResponse.getElementName().getQualifiedName();
			// msgStatus is read only by the Timestamp branch below.
			MessageStatusType msgStatus = statusResponse.getMessageStatus(); 
			
			String error = null;
			// Unlike StatusRequest, an ErrorList conflicts here only when its highestSeverity is
			// Error.
			if (ebxmlMessage.getManifest() != null) {
				error = qualifiedName + " cannot be present with the Manifest element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);
				
			} else if (ebxmlMessage.getErrorList() != null && 
					   ebxmlMessage.getErrorList().getHigestSeverity().equals(SeverityType.ERROR)) {
				error = qualifiedName + " cannot be present with the ErrorList element with highestSeverity = Error";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);
				
			} else if (ebxmlMessage.getStatusRequest() != null) {
				error = qualifiedName + " cannot be present with the StatusRequest element present";
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/" + qualifiedName,
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);
				
			} else if (statusResponse.getTimestamp() > 0 && 
					   (msgStatus.equals(MessageStatusType.NOT_RECOGNIZED) ||
					    msgStatus.equals(MessageStatusType.UNAUTHORIZED))) {
				// A timestamp of zero or less counts as absent. A present Timestamp conflicts only
				// with a NotRecognized or Unauthorized status, and the error location points at
				// the Timestamp element.
				error = qualifiedName + " cannot be present with a messageStatus of " + MessageStatusType.NOT_RECOGNIZED + " or " + MessageStatusType.UNAUTHORIZED;
				errorMsg = createErrorMessage(
					receivedMessage,
					ebxmlMessage,
					"//SOAPHeader/Timestamp",
					ErrorCodeType.INCONSISTENT,
					SeverityType.ERROR,
					error);
			} 

			if (errorMsg != null) {
				logger.error("validateStatusResponseInteraction failed: " + error);
				receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
									   new ExtendedEventContent("Error", "validateStatusResponseInteraction failed: " + error));
			}
		}
		return errorMsg;
	}
	
	private Message validateManifest(
			Message receivedMessage, 
			Ebxml2Message ebxmlMessage)
			throws SOAPException, IOException {
			
		Message errorMsg = null;
			
		Manifest manifest = ebxmlMessage.getManifest();
		if (manifest != null) {

			// The xlink:href attribute of each eb:Reference child element MUST resolve 
			// to the MIME Content-ID of the payload document within the MIME Multipart
			// Container.
			
			Iterator refs = manifest.getReferences();
			Reference ref = null;
			AttachmentPart part = null;
			String qualifiedName = manifest.getElementName().getQualifiedName();
			
			while (refs.hasNext()) {
				ref = (Reference) refs.next();
				// The href is reduced to a bare Content-ID before lookup. The first reference with
				// no matching part ends the loop, and an empty Manifest passes.
				String cid = MessageUtil.extractContentId(ref.getXLinkHref());
				part = ebxmlMessage.getAttachmentPart(cid);
				if (part == null) {
					String error = qualifiedName + " Reference href:  " + 
									cid + " cannot be found in the ebXML MIME multipart/related structure";
					errorMsg = createErrorMessage(
						receivedMessage,
						ebxmlMessage,
						"//SOAPHeader/" + qualifiedName,
						ErrorCodeType.MIME_PROBLEM,
						SeverityType.ERROR,
						error);
					
					logger.error("validateManifest failed: " + error);
					receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
										   new ExtendedEventContent("Error", "validateManifest failed: " + error));
					break;
				}
			}
		}
		return errorMsg;
	}
	
	
	private Message createErrorMessage(
		Message receivedMessage, 
		Ebxml2Message ebxmlMessage, 
		String location,
		ErrorCodeType errorCode,
		SeverityType severity, 
		String description)
		throws SOAPException, IOException {

		// A new EbxmlErrorMsg is built per error. Building it does not reject the message; callers
		// do that separately.
		EbxmlErrorMsg errorMsg = new EbxmlErrorMsg(receivedMessage, ebxmlMessage);
		Message error = errorMsg.getErrorMessage(location, errorCode, severity, description);
		// Copies the inbound ConnectionId onto the error reply, tying it to the connection the
		// message arrived on.
		error.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));
		return error;
	}
	
	
	/**
	 * Matches on the local name only and is case-sensitive, so unknown names give false. Being
	 * protected, it can be overridden to accept more modules.
	 */
	protected boolean isValidSOAPModule(String module) {
		Boolean isValid = (Boolean) Ebxml2MsgSemanticsValidator.validSOAPModules.get(module);
		return isValid != null ? isValid.booleanValue() : false;
	}
}
