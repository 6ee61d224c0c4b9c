/*
 * Builds the ebMS 3.0 UserMessage header element for outgoing AS4 messages, reads a received one
 * back into message metadata, and compares a sent UserMessage with the copy returned in a receipt
 * or fragment. On the sending side, create() turns the container's Message metadata into
 * MessageInfo, PartyInfo, CollaborationInfo, optional MessageProperties and optional PayloadInfo
 * children. On the receiving side, the parse methods copy CollaborationInfo, MessageProperties and
 * PartInfo data into the Message and the Axis2 MessageContext. Both sides use MessageContext
 * properties keyed by MIME content id, or by "Body" for the SOAP body, to link each part to a
 * payload id. Every getter and parse method reads messageElement, so it needs create() or the
 * parsing constructor to have run first.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.exception.XMLComparisonException;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the To and From parties as PartyInfo objects built once in the constructor, while the XML
 * tree itself lives in the inherited messageElement.
 */
public class UserMessage extends AS4Message {
   /**
    * Built in each constructor and later read by createTo, getToPartyId and the To half of the
    * comparison.
    */
   private PartyInfo toPartyInfo;
   private PartyInfo fromPartyInfo;
   /**
    * Set from the parsed mpc attribute by the parsing constructor, or from
    * ebXML.MessagePartitionChannel metadata by create(), so its value depends on which path ran
    * last.
    */
   private String mpc;

   /**
    * Constructor for an outgoing message: each party is built from the container's Message and a
    * role label, and mpc stays null until create() fills it in.
    */
   public UserMessage(AS4SOAPHeader messageContainer) {
      super(messageContainer, true);
      this.toPartyInfo = new PartyInfo(messageContainer.getMessage(), "To");
      this.fromPartyInfo = new PartyInfo(messageContainer.getMessage(), "From");
   }

   /**
    * Constructor for a received element: getToElement and getFromElement read this.messageElement,
    * so the super call must already have stored the parsed element, and a missing PartyInfo, To or
    * From is reported through the AS4Exception that getSafeAS4ChildElement declares.
    */
   public UserMessage(AS4SOAPHeader messageContainer, OMElement messageElement) throws AS4Exception {
      super(messageContainer, messageElement, true);
      this.toPartyInfo = new PartyInfo(messageContainer.getMessage(), this.getToElement());
      this.fromPartyInfo = new PartyInfo(messageContainer.getMessage(), this.getFromElement());
      // OMElement.getAttributeValue returns null when the element has no unqualified mpc
      // attribute, so getMpc can return null for a received message.
      this.mpc = messageElement.getAttributeValue(AS4Util.createNoNamespaceQName("mpc"));
   }

   private OMElement getToElement() throws AS4Exception {
      OMElement partyInfo = this.getPartyInfoElement();
      return this.getSafeAS4ChildElement(partyInfo, "To");
   }

   private OMElement getFromElement() throws AS4Exception {
      OMElement partyInfo = this.getPartyInfoElement();
      return this.getSafeAS4ChildElement(partyInfo, "From");
   }

   /**
    * Returns null when ebXML.AgreementRef metadata is null, empty or blank, which tells
    * createCollaborationInfo to leave AgreementRef out; otherwise the text comes from that
    * metadata.
    */
   private OMElement createAgreementRefElement(Message message) throws AS4Exception {
      OMElement agreementRefElement = null;
      String agreementRef = message.getMetadata("ebXML.AgreementRef");
      if (!StringUtils.isBlank(agreementRef)) {
         agreementRefElement = this.fac.createOMElement("AgreementRef", eb);
         agreementRefElement.setText(agreementRef);
         String agreementRefType = message.getMetadata("ebXML.AgreementRefType");
         if (!StringUtil.isNullEmptyOrBlank(agreementRefType)) {
            agreementRefElement.addAttribute("type", agreementRefType, null);
         } else {
            AS4MessageValidator.validateURI(message, agreementRefElement, agreementRefType, ErrorType.OTHER);
         }

         // The pmode attribute is optional and is copied from ebXML.PModeId only when that
         // metadata holds non-blank text.
         String agreementRefPMode = message.getMetadata("ebXML.PModeId");
         if (!StringUtil.isNullEmptyOrBlank(agreementRefPMode)) {
            agreementRefElement.addAttribute("pmode", agreementRefPMode, null);
         }
      }

      return agreementRefElement;
   }

   /**
    * Service is required: a null value throws AS4Exception with ErrorType.OTHER. Only null is
    * rejected here, so an empty Service string still produces an element.
    */
   private OMElement createServiceElement(Message message) throws AS4Exception {
      String action = message.getMetadata("Action");
      String service = message.getMetadata("Service");
      String serviceType = message.getMetadata("ServiceType");
      if (service == null) {
         throw new AS4Exception(message, ErrorType.OTHER, "Service is missing from the set of metadata");
      } else if ("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test".equals(action) && !"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service".equals(service)) {
         throw new AS4Exception(message, ErrorType.OTHER, "Action indicates the message is for testing purpose, Service must be set to http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service");
      } else {
         OMElement serviceElement = this.fac.createOMElement("Service", eb);
         serviceElement.setText(service);
         if (!StringUtil.isNullEmptyOrBlank(serviceType)) {
            serviceElement.addAttribute("type", serviceType, null);
         } else {
            AS4MessageValidator.validateURI(message, serviceElement, serviceType, ErrorType.OTHER);
         }

         return serviceElement;
      }
   }

   /**
    * Action is required in the same way as Service: only a null value throws, and an empty string
    * is written as empty element text.
    */
   private OMElement createActionElement(Message message) throws AS4Exception {
      OMElement actionElement = this.fac.createOMElement("Action", eb);
      String action = message.getMetadata("Action");
      if (action == null) {
         throw new AS4Exception(message, ErrorType.OTHER, "Action is missing from the set of metadata");
      } else {
         actionElement.setText(action);
         return actionElement;
      }
   }

   /**
    * Reuses the ConversationId metadata if present; otherwise it generates a random UUID and
    * writes it back into the Message, so any later reader of that metadata sees the same id that
    * went into the header.
    */
   private OMElement createConversationIdElement(Message message) {
      OMElement conversationId = this.fac.createOMElement("ConversationId", eb);
      String origConversationId = message.getMetadata("ConversationId");
      if (origConversationId == null) {
         origConversationId = UUID.randomUUID().toString();
         message.setMetadata("ConversationId", origConversationId);
      }

      conversationId.setText(origConversationId);
      return conversationId;
   }

   // Registers the payload id under its MIME content id (or "Body") in the message context.
   private void mapContentIdToPayloadId(MessageContext msgContext, Message messageToSend) {
      String contentId = messageToSend.getMetadata("PayloadMimeContentId");
      // With no MIME content id, the payload is treated as the SOAP body and recorded under
      // "Body", the same key create() reads to choose the body's wsu:Id.
      if (StringUtil.isNullEmptyOrBlank(contentId)) {
         contentId = "Body";
      }

      String payloadId = messageToSend.getMetadata("PayloadId");
      // The PayloadId metadata is stored as it is, so a part without PayloadId leaves a null value
      // under its key.
      msgContext.setProperty(contentId, payloadId);
   }

   @Override
   protected OMElement create() throws PartyManagerException, CollaborationManagerException, XMLStreamException, AS4Exception {
      Message message = this.messageContainer.getMessage();
      // For a rerouted message, the message it refers to must carry UserMessage metadata; if not,
      // building stops with ErrorType.INVALID_HEADER before anything is written to the context.
      if (AS4Util.isReRoutedMessage(message)) {
         Message originalMessage = message.getRefToMessage();
         String userMessage = originalMessage.getMetadata("UserMessage");
         if (userMessage == null) {
            throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing UserMessage element in received message to be rerouted");
         }

         // Records the forwarding party's default routing id so later processing can tell the
         // intermediate sender apart from the original From party.
         message.setMetadata("IntermediateSenderRoutingId", message.getSenderParty().getDefaultRoutingId().getId());
         MessageContext msgContext = this.messageContainer.getMessageContext();
         // The main message and each payload message register content id to PayloadId.
         // createAttachmentPartInfo later reads those entries to attach the right schemas and part
         // properties to each cid: reference.
         this.mapContentIdToPayloadId(msgContext, message);
         List<Message> payloadMessages = AS4Util.getPayloadMessages(message);
         Iterator payloadIterator = payloadMessages.iterator();

         while(payloadIterator.hasNext()) {
            Message payloadMessage = (Message)payloadIterator.next();
            this.mapContentIdToPayloadId(msgContext, payloadMessage);
         }
      }

      OMNamespace wsu = this.fac.createOMNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu");
      String payloadId = null;
      // The body gets a wsu:Id only when it has content or AS4Util.needSplitting reports the
      // message will be split. Otherwise payloadId stays null, no body PartInfo is written, and
      // PayloadInfo then depends only on attachments.
      if (this.body.getFirstElement() != null || AS4Util.needSplitting(message)) {
         MessageContext messageContext = this.messageContainer.getMessageContext();
         payloadId = (String)messageContext.getProperty("Body");
         if (payloadId == null) {
            // The underscore prefix keeps the Id a valid XML NCName even when the UUID begins with
            // a digit.
            payloadId = "_" + UUID.randomUUID().toString();
         }

         this.body.addAttribute("Id", payloadId, wsu);
         // Writing the id back under "Body" means a second create() on the same context reuses it,
         // so the body Id and the "#" href in PartInfo stay equal.
         messageContext.setProperty("Body", payloadId);
      }

      this.messageElement = this.fac.createOMElement("UserMessage", eb);
      // The mpc attribute is added only for non-blank metadata, yet the field is overwritten even
      // when the metadata is null.
      this.mpc = message.getMetadata("ebXML.MessagePartitionChannel");
      if (!StringUtil.isNullEmptyOrBlank(this.mpc)) {
         this.messageElement.addAttribute("mpc", this.mpc, null);
      }

      // Children are appended in the sequence the ebMS 3.0 UserMessage schema requires:
      // MessageInfo, PartyInfo, CollaborationInfo, then the optional MessageProperties and
      // PayloadInfo.
      this.messageElement.addChild(this.createMessageInfo());
      this.messageElement.addChild(this.createPartyInfo());
      this.messageElement.addChild(this.createCollaborationInfo());
      OMElement messagePropertiesElement = this.createMessageProperties();
      if (messagePropertiesElement != null) {
         this.messageElement.addChild(messagePropertiesElement);
      }

      // A fragment carries no PayloadInfo, so payload part descriptions are written only for whole
      // messages.
      if (!AS4Util.isFragment(message)) {
         OMElement payloadInfoElement = this.createPayloadInfo(payloadId);
         if (payloadInfoElement != null) {
            this.messageElement.addChild(payloadInfoElement);
         }
      }

      this.isUserMessage = true;
      return this.messageElement;
   }

   /**
    * From comes before To, matching the order the ebMS PartyInfo schema expects.
    */
   protected OMElement createPartyInfo() throws PartyManagerException, AS4Exception {
      OMElement partyInfo = this.fac.createOMElement("PartyInfo", eb);
      partyInfo.addChild(this.createFrom());
      partyInfo.addChild(this.createTo());
      return partyInfo;
   }

   protected OMElement createFrom() throws PartyManagerException, AS4Exception {
      return this.fromPartyInfo.createPartyInfoElement(this.fac, eb);
   }

   protected OMElement createTo() throws PartyManagerException, AS4Exception {
      return this.toPartyInfo.createPartyInfoElement(this.fac, eb);
   }

   /**
    * AgreementRef is optional and goes first; Service, Action and ConversationId follow in that
    * order. A missing Service or Action throws before the element is returned, so no partial
    * CollaborationInfo reaches the header.
    */
   protected OMElement createCollaborationInfo() throws AS4Exception {
      Message message = this.messageContainer.getMessage();
      OMElement collaborationInfo = this.fac.createOMElement("CollaborationInfo", eb);
      OMElement agreementRefElement = this.createAgreementRefElement(message);
      if (agreementRefElement != null) {
         collaborationInfo.addChild(agreementRefElement);
      }

      collaborationInfo.addChild(this.createServiceElement(message));
      collaborationInfo.addChild(this.createActionElement(message));
      collaborationInfo.addChild(this.createConversationIdElement(message));
      return collaborationInfo;
   }

   /**
    * Gathers every ebXML.MessageProperty.* metadata entry. create() treats a null result as "no
    * MessageProperties element".
    */
   protected OMElement createMessageProperties() {
      Message message = this.messageContainer.getMessage();
      MessageProperties messageProperties = new MessageProperties();
      mapMetadataToMessageProperties(message.getMetadataMap(), messageProperties);
      return messageProperties.createMessageProperties(this.fac, eb);
   }

   /**
    * Returns null unless there is a body payload id or at least one attachment content id. The
    * schema and part-property maps are built once and shared by the body PartInfo, which comes
    * first, and by the attachment PartInfos.
    */
   protected OMElement createPayloadInfo(String payloadId) {
      Attachments attachments = this.messageContainer.getMessageContext().getAttachmentMap();
      if (payloadId != null || attachments.getAllContentIDs().length != 0) {
         OMElement payloadInfo = this.fac.createOMElement("PayloadInfo", eb);
         Map<String, PartProperties> partPropertyMap = this.getPartPropertiesMap();
         Map<String, SchemaList> schemaLocationMap = this.getSchemasMap();
         this.createBodyPartInfo(payloadInfo, payloadId, partPropertyMap, schemaLocationMap);
         this.createAttachmentPartInfo(payloadInfo, partPropertyMap, schemaLocationMap);
         return payloadInfo;
      } else {
         return null;
      }
   }

   /**
    * Passes the full metadata name, prefix included, to MessageProperties. For example,
    * "ebXML.MessageProperty.OrderNo" is handed over unchanged, and any prefix handling is left to
    * addMessageProperty.
    */
   private static void mapMetadataToMessageProperties(MetadataMap metadataMap, MessageProperties msgProperties) {
      Iterator iterator = metadataMap.iterator();

      while(iterator.hasNext()) {
         Metadata metadata = (Metadata)iterator.next();
         if (metadata.getName().startsWith("ebXML.MessageProperty.")) {
            msgProperties.addMessageProperty(metadata.getName(), metadataMap.get(metadata.getName()).getValue());
         }
      }

   }

   /**
    * Keys each SchemaList by the PayloadId of the main message and of each payload message.
    * Messages without a PayloadId are left out, and a later message with the same PayloadId
    * replaces the earlier entry.
    */
   private Map<String, SchemaList> getSchemasMap() {
      Map<String, SchemaList> schemasMap = new HashMap<>();
      Message payloadMsg = this.messageContainer.getMessage();
      String payloadId = payloadMsg.getMetadata("PayloadId");
      if (!StringUtil.isNullEmptyOrBlank(payloadId)) {
         schemasMap.put(payloadId, this.mapMetadataToSchemas(payloadMsg.getMetadataMap()));
      }

      List<Message> payloadMessages = AS4Util.getPayloadMessages(payloadMsg);
      Iterator payloadIterator = payloadMessages.iterator();

      while(payloadIterator.hasNext()) {
         Message childPayloadMsg = (Message)payloadIterator.next();
         payloadId = childPayloadMsg.getMetadata("PayloadId");
         if (!StringUtil.isNullEmptyOrBlank(payloadId)) {
            schemasMap.put(payloadId, this.mapMetadataToSchemas(childPayloadMsg.getMetadataMap()));
         }
      }

      return schemasMap;
   }

   // Reads the numbered schema metadata (starting at 1) until no further location is present.
   private SchemaList mapMetadataToSchemas(MetadataMap metadataMap) {
      SchemaList schemaList = new SchemaList();
      // Numbering is 1-based and stops at the first gap. With SchemaLocation1 and SchemaLocation2
      // present and SchemaLocation3 absent, two schemas are read; if SchemaLocation2 is missing,
      // SchemaLocation3 and beyond are never read.
      int i = 1;

      while(true) {
         Metadata schemaLocation = metadataMap.get("ebXML.Payload.SchemaLocation" + i);
         if (schemaLocation == null) {
            return schemaList;
         }

         Metadata schemaNamespace = metadataMap.get("ebXML.Payload.SchemaNamespace" + i);
         Metadata schemaVersion = metadataMap.get("ebXML.Payload.SchemaVersion" + i);
         Schema schema = new Schema();
         schema.setLocation(schemaLocation.getValue());
         // Namespace and version are optional per index and become null when their numbered
         // metadata is absent, while location is required for the entry to exist.
         schema.setNamespace(schemaNamespace != null ? schemaNamespace.getValue() : null);
         schema.setVersion(schemaVersion != null ? schemaVersion.getValue() : null);
         schemaList.addSchema(schema);
         ++i;
      }
   }

   /**
    * Same PayloadId keying and skipping rules as getSchemasMap, applied to PartProperties.
    */
   private Map<String, PartProperties> getPartPropertiesMap() {
      Map<String, PartProperties> partPropertyMap = new HashMap<>();
      Message payloadMsg = this.messageContainer.getMessage();
      String payloadId = payloadMsg.getMetadata("PayloadId");
      if (!StringUtil.isNullEmptyOrBlank(payloadId)) {
         partPropertyMap.put(payloadId, this.mapMetadataToPartProperties(payloadMsg.getMetadataMap()));
      }

      List<Message> payloadMessages = AS4Util.getPayloadMessages(payloadMsg);
      Iterator payloadIterator = payloadMessages.iterator();

      while(payloadIterator.hasNext()) {
         Message childPayloadMsg = (Message)payloadIterator.next();
         payloadId = childPayloadMsg.getMetadata("PayloadId");
         if (!StringUtil.isNullEmptyOrBlank(payloadId)) {
            partPropertyMap.put(payloadId, this.mapMetadataToPartProperties(childPayloadMsg.getMetadataMap()));
         }
      }

      return partPropertyMap;
   }

   private PartProperties mapMetadataToPartProperties(MetadataMap metadataMap) {
      Iterator iterator = metadataMap.iterator();
      PartProperties partProperties = new PartProperties();

      while(iterator.hasNext()) {
         Metadata metadata = (Metadata)iterator.next();
         String metadataName = metadata.getName();
         if (metadataName.startsWith("ebXML.Payload.PartProperty")) {
            // The property name is the fourth dot-separated segment:
            // "ebXML.Payload.PartProperty.MimeType" splits into four parts and yields "MimeType".
            // Names with fewer than four segments are ignored, and any segments after the fourth
            // are dropped.
            String[] metadataElements = metadataName.split("\\.");
            if (metadataElements.length >= 4) {
               String partProperty = metadataElements[3];
               partProperties.addPartProperty(new Property(partProperty, metadataMap.get(metadataName).getValue()));
            }
         }
      }

      return partProperties;
   }

   /**
    * The href "#" + payloadId points to the wsu:Id that create() put on the SOAP body. With a null
    * payloadId, no body PartInfo is written.
    */
   private void createBodyPartInfo(OMElement payloadInfo, String payloadId, Map<String, PartProperties> partPropertiesMap, Map<String, SchemaList> schemaMap) {
      if (payloadId != null) {
         OMElement partInfo = this.fac.createOMElement("PartInfo", eb);
         partInfo.addAttribute("href", "#" + payloadId, null);
         this.createPartSchema(partInfo, payloadId, schemaMap);
         this.createPartProperties(partInfo, payloadId, partPropertiesMap);
         payloadInfo.addChild(partInfo);
      }

   }

   /**
    * Writes one PartInfo per non-blank attachment content id, in the attachment list's order, with
    * a cid: href.
    */
   private void createAttachmentPartInfo(OMElement payloadInfo, Map<String, PartProperties> partPropertiesMap, Map<String, SchemaList> schemaMap) {
      MessageContext msgContext = this.messageContainer.getMessageContext();
      Attachments attachments = msgContext.getAttachmentMap();
      List contentIDs = attachments.getContentIDList();

      for(int i = 0; i < contentIDs.size(); ++i) {
         String contentID = (String)contentIDs.get(i);
         if (!StringUtil.isNullEmptyOrBlank(contentID)) {
            // The payload id comes from the context entry written by mapContentIdToPayloadId. If
            // no entry exists it is null, and since the maps never get null keys, that part gets
            // no Schema and no PartProperties.
            String payloadId = (String)msgContext.getProperty(contentID);
            OMElement partInfo = this.fac.createOMElement("PartInfo", eb);
            partInfo.addAttribute("href", "cid:" + contentID, null);
            this.createPartSchema(partInfo, payloadId, schemaMap);
            this.createPartProperties(partInfo, payloadId, partPropertiesMap);
            payloadInfo.addChild(partInfo);
         }
      }

   }

   /**
    * A payload id that is missing from the map, or maps to an empty SchemaList, adds no Schema
    * elements.
    */
   private void createPartSchema(OMElement partInfoElement, String payloadId, Map<String, SchemaList> schemaMap) {
      SchemaList schemaList = schemaMap.get(payloadId);
      if (schemaList != null && !schemaList.isEmpty()) {
         schemaList.createSchemaElements(partInfoElement, this.fac, eb);
      }

   }

   /**
    * Skips the part when no PartProperties were collected for the id, or when createPartProperties
    * returns null.
    */
   private void createPartProperties(OMElement partInfo, String payloadId, Map<String, PartProperties> partPropertiesMap) {
      PartProperties payloadPartProperties = partPropertiesMap.get(payloadId);
      if (payloadPartProperties != null) {
         OMElement partProperties = payloadPartProperties.createPartProperties(this.fac, eb);
         if (partProperties != null) {
            partInfo.addChild(partProperties);
         }
      }

   }

   public OMElement getCollaborationInfoElement() throws AS4Exception {
      return this.getSafeAS4ChildElement(this.messageElement, "CollaborationInfo");
   }

   /**
    * Returns null, not an empty iterator, when there is no PayloadInfo, so callers such as
    * parsePartInfoMetadata must check for null; readPartInfo also accepts null.
    */
   public Iterator<OMElement> getPartInfoElements() {
      OMElement payloadInfoElement = AS4Util.getAS4ChildElement(this.messageElement, "PayloadInfo");
      return payloadInfoElement != null ? payloadInfoElement.getChildrenWithName(AS4Util.createEBMS30QName("PartInfo")) : null;
   }

   /**
    * Returns null when the optional MessageProperties element is absent, and
    * compareMessageProperties relies on that to find a presence mismatch.
    */
   public OMElement getMessagePropertiesElement() {
      return AS4Util.getAS4ChildElement(this.messageElement, "MessageProperties");
   }

   public static OMElement getPartPropertiesElement(OMElement partInfoElement) {
      return AS4Util.getAS4ChildElement(partInfoElement, "PartProperties");
   }

   public static OMElement getPartSchemaElement(OMElement partInfoElement) {
      return AS4Util.getAS4ChildElement(partInfoElement, "Schema");
   }

   /**
    * The role is stored exactly as PartyInfo.getRole returns it, with no blank check here.
    */
   private void setFromRoleMetadata(Message message) throws AS4Exception {
      String fromRole = this.fromPartyInfo.getRole();
      message.setMetadata("FromRole", fromRole);
   }

   private void setToRoleMetadata(Message message) throws AS4Exception {
      String toRole = this.toPartyInfo.getRole();
      message.setMetadata("ToRole", toRole);
   }

   /**
    * Service text must be non-blank, otherwise the error is ErrorType.INVALID_HEADER with an XPath
    * built from the CollaborationInfo element. ServiceType metadata is set only when the type
    * attribute has text.
    */
   private void setServiceMetadata(Message message) throws AS4Exception {
      OMElement collaborationElement = this.getCollaborationInfoElement();
      OMElement serviceElement = this.getSafeAS4ChildElement(collaborationElement, "Service");
      String service = AS4Util.getNotEmptyElementText(message, serviceElement);
      if (StringUtil.isNullEmptyOrBlank(service)) {
         throw new AS4Exception(message, ErrorType.INVALID_HEADER, "The value of element(Service) is not valid", "//SOAPHeader/" + AS4Message.prepareXPath(collaborationElement));
      } else {
         message.setMetadata("Service", service);
         String serviceType = serviceElement.getAttributeValue(AS4Util.createNoNamespaceQName("type"));
         if (!StringUtil.isNullEmptyOrBlank(serviceType)) {
            message.setMetadata("ServiceType", serviceType);
         }

      }
   }

   /**
    * Unlike Service, the text is read directly with getText, and blank text fails with
    * INVALID_HEADER.
    */
   private void setActionMetadata(Message message) throws AS4Exception {
      OMElement collaborationElement = this.getCollaborationInfoElement();
      OMElement actionElement = this.getSafeAS4ChildElement(collaborationElement, "Action");
      String action = actionElement.getText();
      if (StringUtil.isNullEmptyOrBlank(action)) {
         throw new AS4Exception(message, ErrorType.INVALID_HEADER, "The value of element(Action) is not valid", "//SOAPHeader/" + AS4Message.prepareXPath(collaborationElement));
      } else {
         message.setMetadata("Action", action);
      }
   }

   /**
    * A missing ConversationId element already throws inside getConversationId; the check here
    * catches an element that exists but is blank, and reports ErrorType.VALUE_NOT_RECOGNIZED with
    * a fixed XPath.
    */
   private void setConversationIdMetadata(Message message) throws AS4Exception {
      if (StringUtil.isNullEmptyOrBlank(this.getConversationId())) {
         throw new AS4Exception(message, ErrorType.VALUE_NOT_RECOGNIZED, "Missing or empty ConversationId element.", "//SOAPHeader/eb:Messaging/eb:UserMessage/eb:CollaborationInfo/eb:ConversationId");
      } else {
         message.setMetadata("ConversationId", this.getConversationId());
      }
   }

   /**
    * AgreementRef is optional on input: an absent element or blank text sets no metadata and
    * raises no error. Type and pmode are copied only when they have text.
    */
   private void setAgreementRefMetadata(Message message) throws AS4Exception {
      OMElement agreementRefElement = this.getAgreementRefElement();
      if (agreementRefElement != null && !StringUtil.isNullEmptyOrBlank(agreementRefElement.getText())) {
         message.setMetadata("ebXML.AgreementRef", AS4Util.getNotEmptyElementText(message, agreementRefElement));
         String agreementRefType = agreementRefElement.getAttributeValue(AS4Util.createNoNamespaceQName("type"));
         if (!StringUtil.isNullEmptyOrBlank(agreementRefType)) {
            message.setMetadata("ebXML.AgreementRefType", agreementRefType);
         }

         String agreementRefPMode = agreementRefElement.getAttributeValue(AS4Util.createNoNamespaceQName("pmode"));
         if (!StringUtil.isNullEmptyOrBlank(agreementRefPMode)) {
            message.setMetadata("ebXML.PModeId", agreementRefPMode);
         }
      }

   }

   protected OMElement getPartyInfoElement() throws AS4Exception {
      return this.getSafeAS4ChildElement(this.messageElement, "PartyInfo");
   }

   /**
    * Returns whatever the last constructor or create() call left, which may be null.
    */
   public String getMpc() {
      return this.mpc;
   }

   public RoutingId getToPartyId() throws AS4Exception {
      return this.toPartyInfo.getPartyRoutingId();
   }

   public RoutingId getFromPartyId() throws AS4Exception {
      return this.fromPartyInfo.getPartyRoutingId();
   }

   public PartyInfo getToPartyInfo() {
      return this.toPartyInfo;
   }

   public PartyInfo getFromPartyInfo() {
      return this.fromPartyInfo;
   }

   public OMElement getServiceElement() throws AS4Exception {
      OMElement collaborationInfo = this.getCollaborationInfoElement();
      return this.getSafeAS4ChildElement(collaborationInfo, "Service");
   }

   public OMElement getActionElement() throws AS4Exception {
      OMElement collaborationInfo = this.getCollaborationInfoElement();
      return this.getSafeAS4ChildElement(collaborationInfo, "Action");
   }

   public OMElement getAgreementRefElement() throws AS4Exception {
      OMElement collaborationInfo = this.getCollaborationInfoElement();
      return AS4Util.getAS4ChildElement(collaborationInfo, "AgreementRef");
   }

   /**
    * Reading the ConversationId throws through getSafeAS4ChildElement if CollaborationInfo or
    * ConversationId is missing.
    */
   public String getConversationId() throws AS4Exception {
      OMElement collaborationInfo = this.getCollaborationInfoElement();
      OMElement conversationIdElement = this.getSafeAS4ChildElement(collaborationInfo, "ConversationId");
      return conversationIdElement.getText();
   }

   /**
    * Copies the header into metadata in a fixed order. The first failure stops the sequence, so
    * metadata set by earlier steps stays on the message. The test-message check runs last, after
    * Service and Action metadata have been set.
    */
   public void parseCollaborationMetadata(Message message) throws AS4Exception {
      this.setFromRoleMetadata(message);
      this.setToRoleMetadata(message);
      this.setServiceMetadata(message);
      this.setActionMetadata(message);
      this.setConversationIdMetadata(message);
      this.setAgreementRefMetadata(message);
      if (AS4Util.isAS4TestMessage(message)) {
         message.setMetadata("ebXML.SignalType", "ebXML.Ping");
      }

   }

   public void parseMessagePropertiesMetadata(Message message) throws AS4Exception {
      OMElement messagePropertiesElement = this.getMessagePropertiesElement();
      MessageProperties messageProperties = new MessageProperties(messagePropertiesElement);
      messageProperties.setMessageMetadata(message);
   }

   /**
    * Gives every PartInfo a new payload id from Payload.generateIDValue instead of reusing
    * anything from the sender. The href picks the context key: "cid:part1" becomes "part1", while
    * any other href, or no href, maps to "Body".
    */
   public void parsePartInfoMetadata(MessageContext msgContext, Message message) throws AS4Exception {
      Iterator partInfoElementIterator = this.getPartInfoElements();
      if (partInfoElementIterator != null) {
         while(partInfoElementIterator.hasNext()) {
            OMElement partInfoElement = (OMElement)partInfoElementIterator.next();
            String payloadId = Payload.generateIDValue();
            // A QName with a null namespace URI is created with the empty namespace, so this finds
            // only an unqualified href attribute.
            OMAttribute hrefAttribute = partInfoElement.getAttribute(new QName(null, "href"));
            if (hrefAttribute != null) {
               String contentId = hrefAttribute.getAttributeValue();
               // A present but empty or blank href is rejected with VALUE_INCONSISTENT, whereas a
               // missing href is allowed and treated as the body.
               if (StringUtil.isNullEmptyOrBlank(contentId)) {
                  throw new AS4Exception(message, ErrorType.VALUE_INCONSISTENT, "href attribute exists with no value.", "//SOAPHeader/eb:Messaging/eb:UserMessage/eb:PayloadInfo/eb:PartInfo/@href");
               }

               if (contentId.startsWith("cid:")) {
                  this.setPartMetadata(msgContext, message, partInfoElement, contentId.substring(4), payloadId);
               } else {
                  this.setPartMetadata(msgContext, message, partInfoElement, "Body", payloadId);
               }
            } else {
               this.setPartMetadata(msgContext, message, partInfoElement, "Body", payloadId);
            }
         }
      }

   }

   /**
    * Stores content id to payload id, the same key and value pair the sending side reads in
    * createAttachmentPartInfo. When two PartInfos both resolve to "Body", the later one replaces
    * the earlier link.
    */
   public void setPartMetadata(MessageContext msgContext, Message message, OMElement partInfoElement, String contentId, String payloadId) throws AS4Exception {
      msgContext.setProperty(contentId, payloadId);
      OMElement partPropertiesElement = getPartPropertiesElement(partInfoElement);
      PartProperties partProperties = new PartProperties(partPropertiesElement);
      partProperties.parse(message);
      if (!partProperties.isEmpty()) {
         // Parsed part properties and schemas are stored under "PartProperties_" or "SchemaList_"
         // plus the payload id, and only when non-empty, so readers must treat a missing property
         // as "none given".
         msgContext.setProperty("PartProperties_" + payloadId, partProperties);
      }

      SchemaList schemaList = new SchemaList(partInfoElement);
      schemaList.parse(message);
      if (!schemaList.isEmpty()) {
         msgContext.setProperty("SchemaList_" + payloadId, schemaList);
      }

   }

   /**
    * Checks that MessageInfo has the same child names and attributes, then compares Timestamp and
    * RefToMessageId text. MessageId is compared only when isAssembledMessage is false. Lookup
    * failures are rethrown as XMLComparisonException carrying the AS4Exception description.
    */
   private void compareMessageInfo(UserMessage destUserMessage, boolean isAssembledMessage) throws XMLComparisonException {
      try {
         OMElement srcMsgInfoElement = this.getMessageInfoElement();
         OMElement destMsgInfoElement = destUserMessage.getMessageInfoElement();
         this.checkValidChildElements(srcMsgInfoElement, destMsgInfoElement);
         this.checkValidAttributes(srcMsgInfoElement, destMsgInfoElement);
         // compareChildElement accepts a child that is absent on both sides, so an optional
         // RefToMessageId missing from both messages passes.
         this.compareChildElement(srcMsgInfoElement, destMsgInfoElement, "Timestamp", null);
         if (!isAssembledMessage) {
            this.compareChildElement(srcMsgInfoElement, destMsgInfoElement, "MessageId", null);
         }

         this.compareChildElement(srcMsgInfoElement, destMsgInfoElement, "RefToMessageId", null);
      } catch (AS4Exception e) {
         throw new XMLComparisonException(e.getDescription());
      }

   }

   /**
    * Roles match when both are blank, or both are non-blank and exactly equal. For example,
    * "Buyer" against a blank role throws, while two blank roles pass.
    */
   private void comparePartyRole(PartyInfo srcPartyInfo, PartyInfo destPartyInfo) throws XMLComparisonException {
      try {
         String srcPartyRole = srcPartyInfo.getRole();
         String destPartyRole = destPartyInfo.getRole();
         if (!StringUtil.isNullEmptyOrBlank(srcPartyRole) || !StringUtil.isNullEmptyOrBlank(destPartyRole)) {
            if (!StringUtil.isNullEmptyOrBlank(srcPartyRole) && !StringUtil.isNullEmptyOrBlank(destPartyRole) && srcPartyRole.equals(destPartyRole)) {
               return;
            }

            throw new XMLComparisonException("Party role does not match");
         }
      } catch (AS4Exception e) {
         throw new XMLComparisonException(e.getDescription());
      }

   }

   /**
    * Keys each PartyId element by its text, so two PartyIds with the same text count as one entry
    * and the later element is kept.
    */
   private Map<String, OMElement> readPartyIds(Iterator<OMElement> partyIdElements) {
      Map<String, OMElement> partyIds = new HashMap<>();
      if (partyIdElements != null) {
         while(partyIdElements.hasNext()) {
            OMElement partyIdElement = partyIdElements.next();
            String partyId = partyIdElement.getText();
            partyIds.put(partyId, partyIdElement);
         }
      }

      return partyIds;
   }

   /**
    * The steps run in order and stop at the first mismatch. When comparing an assembled message,
    * the top-level child-name check, the MessageId comparison and the PayloadInfo comparison are
    * skipped, but attributes such as mpc are still compared.
    */
   public void compare(UserMessage destUserMessage, boolean isAssembledMessage) throws XMLComparisonException {
      OMElement srcMsgElement = this.getMessageElement();
      OMElement destMsgElement = destUserMessage.getMessageElement();
      if (!isAssembledMessage) {
         this.checkValidChildElements(srcMsgElement, destMsgElement);
      }

      this.checkValidAttributes(srcMsgElement, destMsgElement);
      this.compareMessageInfo(destUserMessage, isAssembledMessage);
      this.comparePartyInfo(destUserMessage, isAssembledMessage);
      this.compareCollaborationInfo(destUserMessage);
      this.compareMessageProperties(destUserMessage, isAssembledMessage);
      if (!isAssembledMessage) {
         this.comparePayloadInfo(destUserMessage);
      }

   }

   /**
    * Compares one side, From or To: first the role, then the PartyId sets by count and by text,
    * and finally each matching pair's type attribute. The error text names "fragment" or "receipt"
    * depending on isAssembledMessage.
    */
   private void comparePartyInfo(UserMessage destUserMessage, boolean isFromPartyInfo, boolean isAssembledMessage) throws XMLComparisonException {
      PartyInfo srcPartyInfo = isFromPartyInfo ? this.getFromPartyInfo() : this.getToPartyInfo();
      PartyInfo destPartyInfo = isFromPartyInfo ? destUserMessage.getFromPartyInfo() : destUserMessage.getToPartyInfo();
      this.comparePartyRole(srcPartyInfo, destPartyInfo);

      try {
         Map<String, OMElement> srcPartyIds = this.readPartyIds(srcPartyInfo.getPartyIdElements());
         Map<String, OMElement> destPartyIds = this.readPartyIds(destPartyInfo.getPartyIdElements());
         // The sizes are checked first, so the loop below only needs to look up each source id in
         // the destination map to prove the sets are equal.
         if (srcPartyIds.entrySet().size() != destPartyIds.entrySet().size()) {
            throw new XMLComparisonException("PartyId elements in the eb:UserMessage element of the sent message and eb:UserMessage copy of received " + (isAssembledMessage ? "fragment" : "receipt") + " does not match");
         } else {
            Iterator iterator = srcPartyIds.entrySet().iterator();

            while(iterator.hasNext()) {
               Entry<String, OMElement> entry = (Entry)iterator.next();
               String partyId = entry.getKey();
               OMElement srcPartyIdElement = entry.getValue();
               OMElement destPartyIdElement = destPartyIds.get(partyId);
               if (destPartyIdElement == null) {
                  throw new XMLComparisonException("PartyId element with value '" + partyId + "' does not exists " + " in the eb:UserMessage copy of the received " + (isAssembledMessage ? "fragment" : "receipt"));
               }

               this.compareAttribute(srcPartyIdElement, destPartyIdElement, "type");
            }

         }
      } catch (AS4Exception e) {
         throw new XMLComparisonException(e.getDescription());
      }
   }

   private void comparePartyInfo(UserMessage destUserMessage, boolean isAssembledMessage) throws XMLComparisonException {
      this.comparePartyInfo(destUserMessage, true, isAssembledMessage);
      this.comparePartyInfo(destUserMessage, false, isAssembledMessage);
   }

   /**
    * AgreementRef and Service must also match on their type attribute; Action and ConversationId
    * are compared by text only. An AgreementRef absent from both messages passes.
    */
   private void compareCollaborationInfo(UserMessage destUserMessage) throws XMLComparisonException {
      try {
         OMElement srcCIElement = this.getCollaborationInfoElement();
         OMElement destCIElement = destUserMessage.getCollaborationInfoElement();
         this.checkValidChildElements(srcCIElement, destCIElement);
         this.checkValidAttributes(srcCIElement, destCIElement);
         String[] attributeList = new String[]{"type"};
         this.compareChildElement(srcCIElement, destCIElement, "AgreementRef", attributeList);
         this.compareChildElement(srcCIElement, destCIElement, "Service", attributeList);
         this.compareChildElement(srcCIElement, destCIElement, "Action", null);
         this.compareChildElement(srcCIElement, destCIElement, "ConversationId", null);
      } catch (AS4Exception e) {
         throw new XMLComparisonException(e.getDescription());
      }

   }

   /**
    * The checkValid* helpers do nothing when either element is null, so presence is checked
    * explicitly afterwards. When both are absent, the maps are empty, their sizes match and
    * nothing more is compared.
    */
   private void compareMessageProperties(UserMessage destUserMessage, boolean isAssembledMessage) throws XMLComparisonException {
      OMElement srcMessagePropertiesElement = this.getMessagePropertiesElement();
      OMElement destMessagePropertiesElement = destUserMessage.getMessagePropertiesElement();
      this.checkValidChildElements(srcMessagePropertiesElement, destMessagePropertiesElement);
      this.checkValidAttributes(srcMessagePropertiesElement, destMessagePropertiesElement);
      if (srcMessagePropertiesElement == null && destMessagePropertiesElement != null) {
         throw new XMLComparisonException("Unexpected element(MessageProperties)");
      } else if (srcMessagePropertiesElement != null && destMessagePropertiesElement == null) {
         throw new XMLComparisonException("Missing element(MessageProperties)");
      } else {
         Map<String, OMElement> srcMessageProperties = this.readProperties(srcMessagePropertiesElement);
         Map<String, OMElement> destMessageProperties = this.readProperties(destMessagePropertiesElement);
         if (srcMessageProperties.entrySet().size() != destMessageProperties.entrySet().size()) {
            throw new XMLComparisonException("MessageProperties elements in the eb:UserMessage element of the sent message and eb:UserMessage copy of received " + (isAssembledMessage ? "fragment" : "receipt") + " does not match");
         } else {
            Iterator iterator = srcMessageProperties.entrySet().iterator();

            while(iterator.hasNext()) {
               Entry<String, OMElement> entry = (Entry)iterator.next();
               String propertyName = entry.getKey();
               OMElement srcPropertyElement = entry.getValue();
               // Properties are paired by their name attribute. A source name that is missing on
               // the other side leaves destPropertyElement null, and compareElement then reports
               // it as a missing element.
               OMElement destPropertyElement = destMessageProperties.get(propertyName);
               this.checkValidAttributes(srcPropertyElement, destPropertyElement);
               this.compareElement(srcPropertyElement, destPropertyElement, null);
            }

         }
      }
   }

   /**
    * Pairs PartInfo elements by href, with a missing href keyed as "Body", and compares only their
    * PartProperties, not their Schema children.
    */
   private void comparePayloadInfo(UserMessage destUserMessage) throws XMLComparisonException {
      OMElement srcUserMsgElement = this.getMessageElement();
      OMElement destUserMsgElement = destUserMessage.getMessageElement();
      OMElement srcPayloadInfoElement = AS4Util.getAS4ChildElement(srcUserMsgElement, "PayloadInfo");
      OMElement destPayloadInfoElement = AS4Util.getAS4ChildElement(destUserMsgElement, "PayloadInfo");
      this.checkValidChildElements(srcPayloadInfoElement, destPayloadInfoElement);
      this.checkValidAttributes(srcPayloadInfoElement, destPayloadInfoElement);
      if (srcPayloadInfoElement == null && destPayloadInfoElement != null) {
         throw new XMLComparisonException("Unexpected element(PayloadInfo)");
      } else if (srcPayloadInfoElement != null && destPayloadInfoElement == null) {
         throw new XMLComparisonException("Missing element(PayloadInfo)");
      } else {
         Map<String, OMElement> srcPartInfos = this.readPartInfo(this.getPartInfoElements());
         Map<String, OMElement> destPartInfos = this.readPartInfo(destUserMessage.getPartInfoElements());
         if (srcPartInfos.entrySet().size() != destPartInfos.entrySet().size()) {
            throw new XMLComparisonException("PartInfo elements in the eb:UserMessage element of the sent message and eb:UserMessage copy of received receipt does not match");
         } else {
            Iterator iterator = srcPartInfos.entrySet().iterator();

            while(iterator.hasNext()) {
               Entry<String, OMElement> entry = (Entry)iterator.next();
               String href = entry.getKey();
               OMElement srcPartInfoElement = entry.getValue();
               OMElement destPartInfoElement = destPartInfos.get(href);
               if (destPartInfoElement == null) {
                  throw new XMLComparisonException("PartInfo elements in the eb:UserMessage element of the sent message and eb:UserMessage copy of received receipt does not match");
               }

               this.comparePartProperties(srcPartInfoElement, destPartInfoElement);
            }

         }
      }
   }

   /**
    * Both absent passes. Source present and destination absent reports "Missing". The final else
    * is reached only when the source is absent and the destination is present, and reports
    * "Unexpected". Otherwise, properties are paired by name as in compareMessageProperties.
    */
   private void comparePartProperties(OMElement srcPartInfoElement, OMElement destPartInfoElement) throws XMLComparisonException {
      OMElement srcPartPropertiesElement = getPartPropertiesElement(srcPartInfoElement);
      OMElement destPartPropertiesElement = getPartPropertiesElement(destPartInfoElement);
      this.checkValidChildElements(srcPartPropertiesElement, destPartPropertiesElement);
      this.checkValidAttributes(srcPartPropertiesElement, destPartPropertiesElement);
      if (srcPartPropertiesElement == null && destPartPropertiesElement == null) {
         return;
      } else if (srcPartPropertiesElement != null || destPartPropertiesElement == null) {
         if (srcPartPropertiesElement != null && destPartPropertiesElement == null) {
            throw new XMLComparisonException("Missing element(" + srcPartPropertiesElement.getLocalName() + ")");
         } else {
            Map<String, OMElement> srcPartProperties = this.readProperties(srcPartPropertiesElement);
            Map<String, OMElement> destPartProperties = this.readProperties(destPartPropertiesElement);
            if (srcPartProperties.entrySet().size() != destPartProperties.entrySet().size()) {
               throw new XMLComparisonException("PartProperties elements in the eb:UserMessage element of the sent message and eb:UserMessage copy of received receipt does not match");
            } else {
               Iterator iterator = srcPartProperties.entrySet().iterator();

               while(iterator.hasNext()) {
                  Entry<String, OMElement> entry = (Entry)iterator.next();
                  String propertyName = entry.getKey();
                  OMElement srcPropertyElement = entry.getValue();
                  OMElement destPropertyElement = destPartProperties.get(propertyName);
                  this.checkValidAttributes(srcPropertyElement, destPropertyElement);
                  this.compareElement(srcPropertyElement, destPropertyElement, null);
               }

            }
         }
      } else {
         throw new XMLComparisonException("Unexpected element(" + destPartPropertiesElement.getLocalName() + ")");
      }
   }

   // Maps each PartInfo by its href; a missing href refers to the SOAP body.
   private Map<String, OMElement> readPartInfo(Iterator<OMElement> partInfoElements) {
      Map<String, OMElement> partInfos = new HashMap<>();
      if (partInfoElements != null) {
         while(partInfoElements.hasNext()) {
            OMElement partInfoElement = partInfoElements.next();
            String href = partInfoElement.getAttributeValue(AS4Util.createNoNamespaceQName("href"));
            if (StringUtil.isNullEmptyOrBlank(href)) {
               href = "Body";
            }

            partInfos.put(href, partInfoElement);
         }
      }

      return partInfos;
   }

   /**
    * Keys Property children by their name attribute. A Property without a name is stored under a
    * null key, and properties with the same name collapse into one entry.
    */
   private Map<String, OMElement> readProperties(OMElement propertiesElement) {
      Map<String, OMElement> messageProperties = new HashMap<>();
      if (propertiesElement != null) {
         Iterator<OMElement> propertyElements = propertiesElement.getChildrenWithName(AS4Util.createEBMS30QName("Property"));
         if (propertyElements != null) {
            while(propertyElements.hasNext()) {
               OMElement propertyElement = propertyElements.next();
               String propertyName = propertyElement.getAttributeValue(AS4Util.createNoNamespaceQName("name"));
               messageProperties.put(propertyName, propertyElement);
            }
         }
      }

      return messageProperties;
   }

   /**
    * Does nothing when either element is null. Child local names are compared by count and then by
    * membership only, ignoring namespace and order, so [A, A, B] against [A, B, B] passes while
    * [A, B] against [A, C] reports "Missing element(B)".
    */
   private void checkValidChildElements(OMElement srcElement, OMElement destElement) throws XMLComparisonException {
      if (srcElement != null && destElement != null) {
         List<String> srcChildElementNames = new ArrayList<>();
         List<String> destChildElementNames = new ArrayList<>();
         Iterator<OMElement> srcChildElements = srcElement.getChildElements();

         OMElement srcChildElement;
         while(srcChildElements.hasNext()) {
            srcChildElement = srcChildElements.next();
            srcChildElementNames.add(srcChildElement.getLocalName());
         }

         Iterator<OMElement> destChildElements = destElement.getChildElements();

         while(destChildElements.hasNext()) {
            srcChildElement = destChildElements.next();
            destChildElementNames.add(srcChildElement.getLocalName());
         }

         if (srcChildElementNames.size() < destChildElementNames.size()) {
            throw new XMLComparisonException("Unexpected child elements in element(" + destElement.getLocalName() + ")");
         } else if (srcChildElementNames.size() > destChildElementNames.size()) {
            throw new XMLComparisonException("Missing child elements in element(" + destElement.getLocalName() + ")");
         } else {
            Iterator nameIterator = srcChildElementNames.iterator();

            String srcChildElementName;
            do {
               if (!nameIterator.hasNext()) {
                  return;
               }

               srcChildElementName = (String)nameIterator.next();
            } while(destChildElementNames.contains(srcChildElementName));

            throw new XMLComparisonException("Missing element(" + srcChildElementName + ")");
         }
      }
   }

   /**
    * Compares attributes by local name, so namespace prefixes are not considered. Counts are
    * compared first, then each source value must match the destination value ignoring case; for
    * example, mpc values that differ only in letter case pass.
    */
   private void checkValidAttributes(OMElement srcElement, OMElement destElement) throws XMLComparisonException {
      if (srcElement != null && destElement != null) {
         HashMap<String, String> srcAttributeNamesAndValues = new HashMap<>();
         HashMap<String, String> destAttributeNamesAndValues = new HashMap<>();
         Iterator<OMAttribute> srcAttributes = srcElement.getAllAttributes();

         OMAttribute destAttribute;
         while(srcAttributes.hasNext()) {
            destAttribute = srcAttributes.next();
            srcAttributeNamesAndValues.put(destAttribute.getLocalName(), destAttribute.getAttributeValue());
         }

         Iterator<OMAttribute> destAttributes = destElement.getAllAttributes();

         while(destAttributes.hasNext()) {
            destAttribute = destAttributes.next();
            destAttributeNamesAndValues.put(destAttribute.getLocalName(), destAttribute.getAttributeValue());
         }

         if (srcAttributeNamesAndValues.entrySet().size() < destAttributeNamesAndValues.entrySet().size()) {
            throw new XMLComparisonException("Unexpected attributes in element(" + destElement.getLocalName() + ")");
         } else if (srcAttributeNamesAndValues.entrySet().size() > destAttributeNamesAndValues.entrySet().size()) {
            throw new XMLComparisonException("Missing attributes in element(" + destElement.getLocalName() + ")");
         } else {
            Iterator iterator = srcAttributeNamesAndValues.entrySet().iterator();

            while(iterator.hasNext()) {
               Entry entry = (Entry)iterator.next();
               String attributeKey = (String)entry.getKey();
               String attributeValue = (String)entry.getValue();
               String destAttributeValue = destAttributeNamesAndValues.get(attributeKey);
               if (destAttributeValue == null) {
                  throw new XMLComparisonException("Missing value for " + attributeKey + " attribute in " + destElement.getLocalName() + " element");
               }

               if (attributeValue == null || !attributeValue.equalsIgnoreCase(destAttributeValue)) {
                  throw new XMLComparisonException("Value for " + attributeKey + " attribute in " + srcElement.getLocalName() + " element does not match. Compared attribute values ('" + destAttributeValue + "', '" + attributeValue + "')");
               }
            }
         }
      }
   }

   /**
    * Unlike checkValidAttributes, this comparison is exact and case-sensitive. Both sides blank or
    * absent passes, and one blank side fails.
    */
   private void compareAttribute(OMElement srcElement, OMElement destElement, String attributeName) throws XMLComparisonException {
      String srcAttrValue = srcElement.getAttributeValue(AS4Util.createNoNamespaceQName(attributeName));
      String destAttrValue = destElement.getAttributeValue(AS4Util.createNoNamespaceQName(attributeName));
      if (!StringUtil.isNullEmptyOrBlank(srcAttrValue) || !StringUtil.isNullEmptyOrBlank(destAttrValue)) {
         if (!StringUtil.isNullEmptyOrBlank(srcAttrValue) && !StringUtil.isNullEmptyOrBlank(destAttrValue) && srcAttrValue.equals(destAttrValue)) {
            return;
         }

         throw new XMLComparisonException("Value for " + attributeName + " attribute in " + srcElement.getLocalName() + " element does not match.");
      }

   }

   /**
    * Both elements null passes, and one null reports "Unexpected" or "Missing". Text must be equal
    * and non-blank on both sides. When both texts are blank, the element passes without its
    * attributes being checked.
    */
   private void compareElement(OMElement srcElement, OMElement destElement, String[] attributeList) throws XMLComparisonException {
      if (srcElement == null && destElement != null) {
         throw new XMLComparisonException("Unexpected element(" + destElement.getLocalName() + ")");
      } else if (srcElement != null && destElement == null) {
         throw new XMLComparisonException("Missing element(" + srcElement.getLocalName() + ")");
      } else if (srcElement != null && destElement != null) {
         String srcElementValue = srcElement.getText();
         String destElementValue = destElement.getText();
         if (!StringUtil.isNullEmptyOrBlank(srcElementValue) || !StringUtil.isNullEmptyOrBlank(destElementValue)) {
            if (!StringUtil.isNullEmptyOrBlank(srcElementValue) && !StringUtil.isNullEmptyOrBlank(destElementValue) && srcElementValue.equals(destElementValue)) {
               if (attributeList == null) {
                  return;
               } else {
                  String[] attributes = attributeList;
                  int count = attributeList.length;

                  for(int index = 0; index < count; ++index) {
                     String attrName = attributes[index];
                     this.compareAttribute(srcElement, destElement, attrName);
                  }

               }
            } else {
               throw new XMLComparisonException("Value for " + srcElement.getLocalName() + " element does not match.");
            }
         }
      }
   }

   /**
    * Compares only the first child with the given ebMS 3.0 name under each parent. If both parents
    * are null, nothing is compared, and a missing parent is reported by the parent's own name.
    */
   private void compareChildElement(OMElement srcParentElement, OMElement destParentElement, String childElementName, String[] attributeList) throws XMLComparisonException {
      if (srcParentElement == null && destParentElement != null) {
         throw new XMLComparisonException("Unexpected element(" + destParentElement.getLocalName() + ")");
      } else if (srcParentElement != null && destParentElement == null) {
         throw new XMLComparisonException("Missing element(" + srcParentElement.getLocalName() + ")");
      } else {
         if (srcParentElement != null && destParentElement != null) {
            OMElement srcChildElement = srcParentElement.getFirstChildWithName(AS4Util.createEBMS30QName(childElementName));
            OMElement destChildElement = destParentElement.getFirstChildWithName(AS4Util.createEBMS30QName(childElementName));
            this.compareElement(srcChildElement, destChildElement, attributeList);
         }

      }
   }
}
