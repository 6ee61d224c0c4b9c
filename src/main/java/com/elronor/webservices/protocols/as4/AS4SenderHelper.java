/*
 * Places an outgoing AS4 message's payloads into an Axis2 SOAP request, either as parsed XML in
 * the SOAP Body (optionally MTOM-optimized) or as SwA attachments. addPayload picks one of three
 * routes. The first is metadata-driven packaging for xml/mmd-ebxml or multipart/related parents
 * with child messages. The second is rerouted messages, whose packaging locations come from their
 * referenced messages. The third is plain content, steered by ws.BodyType and the collaboration's
 * payload location. Attachment and non-fault body placements record a message-context property
 * mapping the content ID, or "Body", to the payload's PayloadId. A body payload that is a SOAP
 * Fault is rebuilt as a fault of the envelope's SOAP version. Body payloads are parsed with
 * external entities disabled and under a configurable size cap.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.QNameToUseMtom;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.ws2.util.Util;
import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPMessageException;
import com.elronor.webservices.soap.util.AttachmentDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.attachments.ConfigurableDataHandler;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Holds only static helpers; per-send state lives on the MessageContext and Message passed in, and
 * the shared state is just the logger and two constants at the end of the class.
 */
public class AS4SenderHelper {

    private static final Logger logger = Logger.getLogger(AS4SenderHelper.class.getName());

    /**
     * Adds Payload(s) to the message, either in the Body or as SwA.
     * MMD-WS and multipart content is handled first, then rerouted
     * messages, and everything else as XML content.
     *
     * @param msgContext the axis2 message context
     * @param messageToSend the message being sent
     * @throws com.elronor.webservices.soap.SOAPMessageException
     * @throws com.elronor.webservices.protocols.as4.AS4ProtocolSenderException
     */
    public static void addPayload(MessageContext msgContext, Message messageToSend)
            throws AS4ProtocolSenderException, SOAPMessageException {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding Payload to AS4 Message");
        }

        // The MMD test runs before the reroute test, so a rerouted message whose content type is
        // xml/mmd-ebxml or multipart/related is still packaged by the MMD metadata route.
        if ("xml/mmd-ebxml".equals(messageToSend.getContentMimeType())
                || "multipart/related".equals(messageToSend.getContentMimeType())) {
            // MMD-WS means type is xml/mmd-ebxml and payload must be packaged according to metadata
            addMMDWSPayloadMessages(msgContext, messageToSend);
        } else if(AS4Util.isReRoutedMessage(messageToSend)) {
            addReroutedPayloadMessages(msgContext, messageToSend);
        } else {
            addXMLWSPayloadMessages(msgContext, messageToSend);
        }

    }

    protected static void addMMDWSPayloadMessages(MessageContext messageContext,
                                                  Message messageToSend) throws AS4ProtocolSenderException, SOAPMessageException {
        // An MMD parent with no children places nothing at all, not even its own content, and
        // leaves the context's attachment map untouched.
        if (!hasChildMessages(messageToSend)) {
            return;
        }

        // Drops any attachment map already on the context, so only attachments added during this
        // call remain on it.
        messageContext.setAttachmentMap(null);
        //getting the parent message content loads it to be used in aggregation
        messageToSend.getContent();

        List<Message> childPayloads = getPayloadMessages(messageToSend);

        // load the content of each child payload before aggregation
        for (Message message : childPayloads) {
            message.getContent();
        }

        boolean foundSOAPBody = false;
        messageToSend.setAggregatedMessageState(childPayloads);

        // Each child is routed by its packagingLocation metadata, compared case-insensitively.
        // SOAPHeader and SOAPHeaderAndBody always fail. SOAPBody goes into the body. Attachment,
        // or any value but None when the collaboration uses SwA, becomes an attachment. Any other
        // value except None goes into the body if the parent passes shouldAddPayload. Children
        // placed before a failing child stay on the context.
        for (Object childPayload : childPayloads) {
            Message payloadMessage = (Message) childPayload;
            String packagedLocation = payloadMessage.getMetadata("packagingLocation");
            if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPHeader")) {
                throw new SOAPMessageException("Error: Cannot have in the same message Payload(s) having packaging location " +
                        "SOAPHeaderAndBody or SOAPHeader. Check both the packaging location in the MMD and the Binary Collaboration Setting of Payload Location.");

            } else if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPBody")) {
                // Only explicit SOAPBody children are counted. With locations [SOAPBody,
                // SOAPBody], the first is added and the second throws; children reaching the final
                // branch can add several body elements without tripping this check.
                if (foundSOAPBody) {
                    throw new SOAPMessageException("Error: More than 1 Payload having packaging location SOAPBody found. " +
                            "Check both the packaging location in the MMD and the Binary Collaboration Setting of Payload Location.");
                } else {
                    // An explicit SOAPBody location bypasses shouldAddPayload, so the child is
                    // parsed and added even when the collaboration says not to attach payloads.
                    addPayloadToBody(messageContext, payloadMessage);
                    foundSOAPBody = true;
                }
            } else if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPHeaderAndBody")) {
                throw new SOAPMessageException("Error: Cannot have in the same message Payload(s) having packaging location " +
                        "SOAPHeaderAndBody or SOAPHeader. Check both the packaging location in the MMD and the Binary Collaboration Setting of Payload Location.");

            } else if (StringUtil.areEqualIgnoreCase(packagedLocation, "Attachment") || (shouldUseSwA(messageToSend)
                    && !StringUtil.areEqualIgnoreCase(packagedLocation, "None"))) {
                // The parent, not the child, is passed as the message whose settings decide
                // compression.
                addPayloadAsSwA(messageContext, payloadMessage, messageToSend);

            } else if (!StringUtil.areEqualIgnoreCase(packagedLocation, "None")) {
                if (shouldAddPayload(messageToSend)) {
                    addPayloadToBody(messageContext, payloadMessage);
                }
            }
        }

        // The parent takes the first child's production filename; children named a.xml then b.pdf
        // leave the parent named a.xml.
        if (childPayloads.size() > 0) {
            Message child = childPayloads.get(0);
            if (child != null) {
                messageToSend.setProductionFilename(child.getProductionFilename());
            }
        }
    }


    /**
     * Adds Payload to XML Doc content being sent over SOAP.
     * For XML Doc adds either payload as part of Body or as SwA
     * attachment to the request.
     * This uses the Binary Collaboration payload location.
     * ws.BodyType overrides all if present.
     *
     * @param messageContext the axis2 message context
     * @param messageToSend the message being sent
     * @throws com.elronor.webservices.protocols.as4.AS4ProtocolSenderException
     */
    protected static void addXMLWSPayloadMessages(MessageContext messageContext,
                                                  Message messageToSend) throws AS4ProtocolSenderException {
        // A non-blank ws.BodyType overrides the collaboration settings and also skips
        // shouldAddPayload. Only SOAPBody, in any letter case, is accepted, and any other value
        // throws before anything is placed.
        String wsBodyType = messageToSend.getMetadata("ws.BodyType");
        if (!StringUtil.isNullEmptyOrBlank(wsBodyType)) {
            if ("SOAPBody".equalsIgnoreCase(wsBodyType)) {
                addPayloadToBody(messageContext, messageToSend);
            } else {
                throw new AS4ProtocolSenderException("Unknown value " + wsBodyType +
                        " for " + "ws.BodyType" + " metadata found." +
                        " Only " + "SOAPBody" + " are supported");
            }
        } else if (!shouldAddPayload(messageToSend)) {
            // Returning here also skips addChildMessagesAsSwA, so children of a message whose own
            // payload is not added are not attached either.
            return;
        } else {
            if (shouldUseSwA(messageToSend)) {
                // The message is passed as its own parent, so its own settings decide whether the
                // attachment is compressed.
                addPayloadAsSwA(messageContext, messageToSend, messageToSend);
            } else {
                addPayloadToBody(messageContext, messageToSend);
            }
        }

        // Children always go as attachments after the parent's own placement, whatever
        // packagingLocation metadata they carry.
        addChildMessagesAsSwA(messageContext, messageToSend);
    }

    private static void addReroutedPayloadMessages(MessageContext messageContext,
                                                   Message messageToSend) throws AS4ProtocolSenderException, SOAPMessageException {
        // As on the MMD route, any attachment map already on the context is dropped before
        // payloads are added.
        messageContext.setAttachmentMap(null);
        //handling of original message payload packaging location

        Message originalMessage = messageToSend.getRefToMessage();

        // The location comes from the referenced message, not from this one, so the referenced
        // message is expected to be present.
        String packagedLocation = originalMessage.getMetadata("packagingLocation");
        // The rerouted parent is both the payload and the message whose collaboration settings
        // decide placement.
        addReroutedPayload(messageContext, messageToSend, messageToSend, packagedLocation);
        //fall through to loop through child messages

        List<Message> childPayloads = getPayloadMessages(messageToSend);

        if (childPayloads.size() == 0) {
            return;
        }

        // Each child's placement is decided by its referenced child's packagingLocation, but by
        // the rerouted parent's shouldAddPayload, SwA and MTOM settings.
        for (Message payloadMessage : childPayloads) {
            // packaging location is taken from the original child payload
            Message originalChildPayload = payloadMessage.getRefToMessage();
            packagedLocation = originalChildPayload.getMetadata("packagingLocation");
            addReroutedPayload(messageContext, payloadMessage, messageToSend, packagedLocation);
        }

        // Unlike the MMD route, the aggregated state is set only after every child has been
        // placed, and not at all when there are no children.
        messageToSend.setAggregatedMessageState(childPayloads);
    }

    private static void addReroutedPayload(MessageContext messageContext, Message payloadMessage,
                                           Message messageToSend, String packagedLocation)
            throws AS4ProtocolSenderException, SOAPMessageException {
        // A None location skips the payload entirely. Otherwise shouldAddPayload on the rerouted
        // parent gates it, then Attachment or an SwA collaboration selects an attachment. Failing
        // both, the parent's MTOM flag picks an MTOM body or a plain body.
        if (!StringUtil.areEqualIgnoreCase(packagedLocation, "None")) {
            if (shouldAddPayload(messageToSend)) {
                if (StringUtil.areEqualIgnoreCase(packagedLocation, "Attachment") ||
                        shouldUseSwA(messageToSend)) {
                    addPayloadAsSwA(messageContext, payloadMessage, messageToSend);
                } else {
                    // now see if we should use MTOM
                    WebservicesMessageSecurity msgSec = (WebservicesMessageSecurity) messageToSend
                            .getBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
                    // if null, Message Security section doesn't exist in the Collaboration
                    boolean shouldUseMTOM = false;
                    if (msgSec != null) {
                        shouldUseMTOM = msgSec.isUseMtom();
                    }
                    if (shouldUseMTOM) {
                        // Giving the payload the parent's collaboration means the security lookups
                        // inside getPayloadAsOMElement and addEncodedPayloadToBodyUsingMTOM read
                        // the same settings that chose MTOM here.
                        payloadMessage.setBinaryCollaboration(messageToSend.getBinaryCollaboration());
                        // The MTOM body content is parsed from payloadMessage.
                        addEncodedPayloadToBodyUsingMTOM(messageContext, payloadMessage, getPayloadAsOMElement(payloadMessage));
                    } else {
                        addPayloadToBody(messageContext, payloadMessage);
                    }
                }
            }
        }
    }


    /**
     * check for child messages and return them in a List
     *
     * @param messageToSend
     * @return List<Message> child messages or empty
     */
    protected static List<Message> getPayloadMessages(Message messageToSend) {
        // With no Parent state, an empty immutable list is returned, so callers can loop over or
        // size-check the result without a null test.
        List<Message> children = Collections.emptyList();

        ParentMessageState state = (ParentMessageState) messageToSend.getState("Parent");
        if (state != null) {
            children = state.getChildren();
        }
        return children;
    }

    protected static boolean hasChildMessages(Message messageToSend) {
        return (getPayloadMessages(messageToSend).size() >= 1);
    }

    /**
     * The payload is always registered as an SwA attachment keyed by a content ID derived from
     * PayloadMimeContentId metadata. Compression decided with the parent switches the declared
     * type to application/gzip. A non-binary transfer encoding selects a configurable handler.
     */
    protected static void addPayloadAsSwA(MessageContext messageContext, Message messageToSend, Message parentMessage)
            throws AS4ProtocolSenderException {
        // fragments of an MTOM source message keep MTOM enabled
        if(AS4Util.isFragment(messageToSend) && Boolean.parseBoolean(messageToSend.getMetadata("AS4.HasMtomSourceMessage"))) {
            messageContext.setProperty("enableMTOM",
                    Boolean.TRUE.toString());
        }

        messageContext.setProperty("enableSwA", Boolean.TRUE.toString());

        // Only the returned flag is used in this method, and it decides the MIME type declared for
        // the attachment.
        boolean payloadCompressed = AS4Util.compressPayload(messageToSend, parentMessage);

        String fileName = messageToSend.getProductionFilename();

        AttachmentDataSource attachmentDataSource = new AttachmentDataSource(messageToSend.getContent(),
                payloadCompressed ? "application/gzip"
                        : messageToSend.getContentMimeType(), fileName);


        // Held as Object so that either handler kind fits; both are DataHandlers, which the cast
        // when adding the attachment relies on.
        Object dataHandler;
        String transferEncoding = messageToSend.getMetadata("PayloadMimeContentTransferEncoding");
        // A blank encoding, or one equal to ENCODING_BINARY's value (compared case-sensitively),
        // gives a plain DataHandler. Any other value, such as base64, is set on a
        // ConfigurableDataHandler.
        if (!StringUtil.isNullEmptyOrBlank(transferEncoding) && !transferEncoding.equals(ContentTransferEncodingType.ENCODING_BINARY.getValue())) {
            dataHandler = new ConfigurableDataHandler(attachmentDataSource);
            ((ConfigurableDataHandler) dataHandler).setTransferEncoding(transferEncoding);
        } else {
            dataHandler = new DataHandler(attachmentDataSource);
        }

        String attachmentContentID = Util.getContentId(messageToSend.getMetadata("PayloadMimeContentId"));
        messageContext.addAttachment(attachmentContentID, (DataHandler) dataHandler);

        // The content ID becomes a context property holding the payload ID, generating and storing
        // a PayloadId on the message when it has none.
        mapContentIdToPayloadId(messageContext, messageToSend, attachmentContentID);
    }

    protected static void addChildMessagesAsSwA(MessageContext messageContext,
                                                Message messageToSend) throws AS4ProtocolSenderException {
        // With no children this method adds nothing, and the parent's content is not loaded here.
        if (!hasChildMessages(messageToSend)) {
            return;
        }

        //getting the parent message content loads it to be used in aggregation
        messageToSend.getContent();

        List<Message> childPayloads = getPayloadMessages(messageToSend);

        // get child payloads and load their content so it
        // is present in call to setAggregatedMessageState
        for (Message message : childPayloads) {
            message.getContent();
        }

        // The aggregated state is set before any attachment is added, once the parent's and every
        // child's content has been loaded.
        messageToSend.setAggregatedMessageState(childPayloads);

        for (Object childPayload : childPayloads) {
            Message payloadMessage = (Message) childPayload;
            // The parent message decides compression for every child, so all children follow one
            // compression choice.
            addPayloadAsSwA(messageContext, payloadMessage, messageToSend);
        }
    }

    /**
     * Parses the message content into an element and delegates to the three-argument overload. Any
     * failure in parsing or placement, including that overload's own AS4ProtocolSenderException,
     * is rewrapped with a message naming the cause.
     */
    protected static void addPayloadToBody(MessageContext messageContext, Message messageToSend)
            throws AS4ProtocolSenderException {
        if (logger.isDebugEnabled()) {
            logger.debug("addPayloadToBody: add payload message to body for AS4 Message");
        }
        try {

            OMElement payloadContent = getPayloadAsOMElement(messageToSend);
            addPayloadToBody(messageContext, messageToSend, payloadContent);

        } catch (Exception e) {
            String errMsg = "Cannot add payload message to SOAP Body due to payload parsing failure";
            // The prefix matches the size-limit message thrown by getPayloadAsOMElement, which is
            // how an oversized payload gets its own error text instead of the generic parsing one.
            if (e.getMessage() != null && e.getMessage().startsWith("Large PayLoad Error:")) {
                errMsg = "Cannot add SOAP Body payload. Exceeds maximum configured SOAP Body payload size.";
            }
            throw new AS4ProtocolSenderException(errMsg, e);
        }
    }

    protected static void addPayloadToBody(MessageContext messageContext, Message messageToSend,
                                           OMElement payloadContent) throws AS4ProtocolSenderException {
        if (logger.isDebugEnabled()) {
            logger.debug("addPayloadToBody: add payload content to body for AS4 Message");
        }

        // With no parsed element nothing is added and no content-ID mapping is recorded.
        if (payloadContent == null) {
            return;
        }

        try {
            // if setting says use MTOM, treat this as an MTOM exchange
            if (shouldUseMTOM(messageToSend)) {
                addEncodedPayloadToBodyUsingMTOM(messageContext, messageToSend, payloadContent);
            } else {
                // A payload counts as a fault when its local name is Fault and its namespace is
                // the SOAP 1.1 envelope URI or either SOAP 1.2 URI.
                if ("Fault".equals(payloadContent.getLocalName())
                        && ("http://schemas.xmlsoap.org/soap/envelope/".equals(payloadContent.getNamespace().getNamespaceURI())
                        || "http://www.w3.org/2003/05/soap-envelope".equals(payloadContent.getNamespace().getNamespaceURI())
                        || "http://www.w3.org/2002/06/soap-envelope".equals(payloadContent.getNamespace().getNamespaceURI()))) {
                    // The fault is rebuilt for the envelope's SOAP version, and the message
                    // metadata is rewritten to the internal-error response code, the SOAP Fault
                    // document type and text/xml. No content-ID mapping is recorded for a fault.
                    messageContext.getEnvelope().getBody().addFault(constructSOAPFault(messageContext, payloadContent));
                    messageToSend.setMetadata("TransportResponseCode", HttpResponseCode.INTERNAL_ERROR.toString());
                    messageToSend.setMetadata("DocumentType", AS4SenderHelper.SOAP_FAULT_DOCUMENT_TYPE);
                    messageToSend.setContentMimeType("text/xml");
                } else {
                    // The parsed element becomes the body child, and the payload is mapped under
                    // the fixed content ID "Body", so later body payloads in the same context
                    // overwrite that mapping.
                    messageContext.getEnvelope().getBody().addChild(payloadContent);
                    mapContentIdToPayloadId(messageContext, messageToSend, "Body");
                }
            }
        } catch (Exception e) {
            throw new AS4ProtocolSenderException("Cannot add payload content to SOAP Body due to payload parsing failure", e);
        }
    }

    // true for the SOAP 1.2 envelope namespace, including the older draft URI
    private static boolean isURIVersion12(String candidateURI) {
        return ("http://www.w3.org/2003/05/soap-envelope".equals(candidateURI) ||
                "http://www.w3.org/2002/06/soap-envelope".equals(candidateURI));
    }

    private static OMElement getFirstMatchingChildElement(OMElement currentElement, String childName) {
        // Returns the first child with the given local name, or null when there is none.
        Iterator childrenWithName = currentElement.getChildrenWithName(new QName(childName));
        if (childrenWithName != null && childrenWithName.hasNext()) {
            return (OMElement) childrenWithName.next();
        }
        return null;
    }

    /**
     * The envelope's factory fixes the SOAP version of the new fault, and the payload's fault is
     * converted to that version. A version mismatch only triggers a debug log and changes nothing
     * else.
     */
    protected static SOAPFault constructSOAPFault(MessageContext messageContext, OMElement payloadContent) {
        SOAPFactory soapFactory = (SOAPFactory) messageContext.getEnvelope().getOMFactory();
        SOAPFault newSoapFault = soapFactory.createSOAPFault();

        // the new fault follows the SOAP version of the envelope, converting the payload fault if needed
        boolean faultsAreDifferentVersion = isURIVersion12(newSoapFault.getNamespace().getNamespaceURI())
                != isURIVersion12(payloadContent.getNamespace().getNamespaceURI());
        if (logger.isDebugEnabled() && faultsAreDifferentVersion) {
            logger.debug("payloadContent Fault is different SOAP version than metadata or collaboration settings require, changing to match.");
        }

        // The branch follows the new fault's version only, so each builder must accept both SOAP
        // 1.1 and SOAP 1.2 child element names from the payload.
        if (isURIVersion12(newSoapFault.getNamespace().getNamespaceURI())) {
            newSoapFault = constructSOAPFault12(messageContext, payloadContent, soapFactory, newSoapFault);
        } else {
            newSoapFault = constructSOAPFault11(payloadContent, soapFactory, newSoapFault);
        }

        return newSoapFault;

    }

    /**
     * Builds a SOAP 1.1 fault from a fault of either version: it copies prefixed namespace
     * declarations, then maps each child element onto faultcode, faultstring, faultactor and
     * detail.
     */
    private static SOAPFault constructSOAPFault11(OMElement payloadContent, SOAPFactory soapFactory, SOAPFault newSoapFault) {
        // copy namespace declarations to our new fault
        Iterator namespaces = payloadContent.getAllDeclaredNamespaces();
        while (namespaces.hasNext()) {
            OMNamespace namespace = (OMNamespace) namespaces.next();
            // don't declare the default namespace
            if (!StringUtil.isNullEmptyOrBlank(namespace.getPrefix())) {
                // The prefix is kept but rebound to the SOAP 1.1 envelope URI, so prefixed names
                // copied from the payload resolve in the new fault.
                if (namespace.getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")
                        || namespace.getNamespaceURI().equals("http://www.w3.org/2002/06/soap-envelope")) {
                    // a SOAP 1.2 envelope namespace is mapped to the SOAP 1.1 one
                    newSoapFault.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/", namespace.getPrefix());
                } else {
                    newSoapFault.declareNamespace(namespace);
                }
            }
        }
        // Each child is handled on its own; an exception is logged and skipped, so a malformed
        // child only leaves its part missing from the fault.
        Iterator children = payloadContent.getChildElements();
        while (children.hasNext()) {
            try {
                OMElement faultElement = (OMElement) children.next();
                // A SOAP 1.1 faultcode is copied verbatim, with no translation.
                if ("faultcode".equals(faultElement.getLocalName())) {
                    newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                    newSoapFault.getCode().setText(faultElement.getText());
                } else if ("Code".equals(faultElement.getLocalName())) {
                    newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                    // default fault code
                    String faultCode = "soapenv:Server";
                    String faultCode12 = "";
                    OMElement valueNode = getFirstMatchingChildElement(faultElement, "Value");
                    if (valueNode != null)
                        faultCode12 = valueNode.getText();
                    String subCode = null;
                    OMElement subCodeElem = getFirstMatchingChildElement(faultElement, "Subcode");
                    if (subCodeElem != null && subCodeElem.getLocalName().equals("Subcode")) {
                        valueNode = getFirstMatchingChildElement(subCodeElem, "Value");
                        if (valueNode != null)
                            subCode = valueNode.getText();
                    }
                    // The checks are substring tests in this order. VersionMismatch and
                    // MustUnderstand match only with the literal soap: prefix, so
                    // env:VersionMismatch falls back to soapenv:Server.
                    if (faultCode12.contains(":Receiver")) {
                        faultCode = "soapenv:Server";
                    } else if (faultCode12.contains(":Sender")) {
                        faultCode = "soapenv:Client";
                    } else if (faultCode12.contains("soap:VersionMismatch")) {
                        faultCode = "soapenvsoap:VersionMismatch";
                    } else if (faultCode12.contains("soap:MustUnderstand")) {
                        faultCode = "soapenvsoap:MustUnderstand";
                    } else if (faultCode12.contains(":DataEncodingUnknown")) {
                        faultCode = "soapenv:Server";
                        // Here the subcode is replaced outright; env:DataEncodingUnknown becomes
                        // soapenv:Server.DataEncodingUnknown, whatever Subcode the payload had.
                        subCode = "DataEncodingUnknown";
                    }
                    if (!StringUtil.isNullEmptyOrBlank(subCode))
                        faultCode += "." + subCode;
                    newSoapFault.getCode().setText(faultCode);
                    // only the first subcode is carried over
                } else if ("faultstring".equals(faultElement.getLocalName())) {
                    newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                    newSoapFault.getReason().setText(faultElement.getText());
                } else if ("Reason".equals(faultElement.getLocalName())) {
                    newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                    // v1.2 Reason has text element which can have multiple sub-elements
                    // representing different languages. We'll just go with first one.
                    String reasonString = "not specified";
                    Iterator reasonTexts = faultElement.getChildElements();
                    while (reasonTexts.hasNext()) {
                        OMElement reasonText = (OMElement) reasonTexts.next();
                        if ("Text".equals(reasonText.getLocalName())) {
                            reasonString = reasonText.getText();
                            break;
                        }
                    }
                    newSoapFault.getReason().setText(reasonString);
                } else if ("faultactor".equals(faultElement.getLocalName()) ||
                        "Role".equals(faultElement.getLocalName())) {
                    // Both the 1.1 faultactor and the 1.2 Role map onto the role, and the last one
                    // seen wins.
                    newSoapFault.setRole(soapFactory.createSOAPFaultRole());
                    newSoapFault.getRole().setRoleValue(faultElement.getText());
                    // Node is not carried over into a SOAP 1.1 fault
                } else if (!"Node".equals(faultElement.getLocalName())) {
                    if ("detail".equals(faultElement.getLocalName()) ||
                            "Detail".equals(faultElement.getLocalName())) {
                        newSoapFault.setDetail(soapFactory.createSOAPFaultDetail());
                        // add each child as a detail entry
                        Iterator detailChildren = faultElement.getChildElements();
                        while (detailChildren.hasNext()) {
                            // Each detail child is added as a detail entry of the new fault.
                            newSoapFault.getDetail().addDetailEntry((OMElement) detailChildren.next());
                        }
                    }
                }

            } catch (RuntimeException re) {
                // don't stop now, process remaining elements
                logger.warn("RuntimeException encountered while parsing Fault element", re);
            } catch (Exception e) {
                // don't stop now, process remaining elements
                logger.warn("Exception encountered while parsing Fault element", e);
            }
        }
        return newSoapFault;
    }

    /**
     * Builds a SOAP 1.2 fault from a fault of either version. It copies prefixed namespace
     * declarations, then maps each child element onto Code with nested Subcodes, Reason texts with
     * languages, Role, Node and Detail.
     */
    private static SOAPFault constructSOAPFault12(MessageContext messageContext, OMElement payloadContent, SOAPFactory soapFactory, SOAPFault newSoapFault) {

        // copy namespace declarations to our new fault
        Iterator namespaces = payloadContent.getAllDeclaredNamespaces();
        while (namespaces.hasNext()) {
            OMNamespace namespace = (OMNamespace) namespaces.next();
            // don't declare the default namespace
            if (!StringUtil.isNullEmptyOrBlank(namespace.getPrefix())) {
                // The prefix is kept but rebound to the SOAP 1.2 envelope URI, so prefixed names
                // copied from the payload resolve in the new fault.
                if (namespace.getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/")) {
                    // the SOAP 1.1 envelope namespace is mapped to the SOAP 1.2 one
                    newSoapFault.declareNamespace("http://www.w3.org/2003/05/soap-envelope", namespace.getPrefix());
                } else {
                    newSoapFault.declareNamespace(namespace);
                }
            }
        }
        // The xmlns:xml attribute goes on the whole envelope before any Reason text with a
        // language is added, and it is added on every SOAP 1.2 conversion.
        messageContext.getEnvelope().addAttribute("xmlns:xml", SOAPConstants.XML_NAMESPACE.getURI(), null);

        Iterator children = payloadContent.getChildElements();
        while (children.hasNext()) {
            try {
                OMElement faultElement = (OMElement) children.next();
                // A SOAP 1.1 faultcode is split at its first dot. For example, soap:Client.Auth.X
                // gives code soap:Client, which maps to soapenv:Sender, and subcode Auth.X.
                // Unrecognized or empty codes become soapenv:Receiver.
                if ("faultcode".equals(faultElement.getLocalName())) {
                    newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                    newSoapFault.getCode().setValue(soapFactory.createSOAPFaultValue(newSoapFault.getCode()));
                    // translate what we were handed into one of the allowed
                    // WS-1.2 faultcodes
                    String faultCode = "soapenv:Receiver";
                    String faultCode11 = (faultElement.getText() == null ? "" : faultElement.getText());
                    String faultSubCode11 = null;
                    if (faultCode11.contains(".")) {
                        // everything after the '.' becomes the subcode
                        faultSubCode11 = faultCode11.substring(faultCode11.indexOf(".") + 1);
                        faultCode11 = faultCode11.substring(0, faultCode11.indexOf("."));
                    }
                    if (faultCode11.contains(":Server")) {
                        faultCode = "soapenv:Receiver";
                    } else if (faultCode11.contains(":Client")) {
                        faultCode = "soapenv:Sender";
                    } else if (faultCode11.contains("soap:VersionMismatch")) {
                        faultCode = "soapenvsoap:VersionMismatch";
                    } else if (faultCode11.contains("soap:MustUnderstand")) {
                        faultCode = "soapenvsoap:MustUnderstand";
                    }
                    newSoapFault.getCode().getValue().setText(faultCode);
                    if (!StringUtil.isNullEmptyOrBlank(faultSubCode11)) {
                        newSoapFault.getCode().setSubCode(soapFactory.createSOAPFaultSubCode());
                        SOAPFaultSubCode subCode = newSoapFault.getCode().getSubCode();
                        subCode.setValue(soapFactory.createSOAPFaultValue(subCode));
                        subCode.getValue().setText(faultSubCode11);
                    }
                } else if ("Code".equals(faultElement.getLocalName())) {
                    newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                    newSoapFault.getCode().setValue(soapFactory.createSOAPFaultValue(newSoapFault.getCode()));
                    OMElement valueNode = getFirstMatchingChildElement(faultElement, "Value");
                    if (valueNode == null)
                        continue;
                    newSoapFault.getCode().getValue().setText(valueNode.getText());
                    Iterator childrenWithName = faultElement.getChildrenWithName(new QName("Subcode"));
                    if (childrenWithName != null && childrenWithName.hasNext()) {
                        newSoapFault.getCode().setSubCode(soapFactory.createSOAPFaultSubCode());
                        OMElement subCodeElem = (OMElement) childrenWithName.next();
                        SOAPFaultSubCode parent = newSoapFault.getCode().getSubCode();
                        // Walks the nested Subcode chain, creating one subcode per level and
                        // copying its Value text. It stops at the first level lacking a Value,
                        // which leaves that subcode without text, or lacking a deeper Subcode.
                        while (subCodeElem != null && subCodeElem.getLocalName().equals("Subcode")) {
                            parent.setValue(soapFactory.createSOAPFaultValue(parent));
                            childrenWithName = subCodeElem.getChildrenWithName(new QName("Value"));
                            if (childrenWithName != null && childrenWithName.hasNext()) {
                                parent.getValue().setText(((OMElement) childrenWithName.next()).getText());
                            } else
                                break;
                            childrenWithName = subCodeElem.getChildrenWithName(new QName("Subcode"));
                            if (childrenWithName != null && childrenWithName.hasNext()) {
                                parent.setSubCode(soapFactory.createSOAPFaultSubCode());
                                subCodeElem = (OMElement) childrenWithName.next();
                                if (!subCodeElem.getLocalName().equals("Subcode")) {
                                    subCodeElem = null;
                                }
                                parent = parent.getSubCode();
                            } else
                                break;
                        }
                    }


                } else if ("faultstring".equals(faultElement.getLocalName())) {
                    // A SOAP 1.1 faultstring becomes one en-US reason text, or "unknown" when the
                    // element has no text.
                    newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                    SOAPFaultText faultText = soapFactory.createSOAPFaultText();
                    faultText.setLang("en-US");
                    faultText.setText(faultElement.getText() == null ? "unknown" : faultElement.getText());
                    newSoapFault.getReason().addSOAPText(faultText);
                } else if ("Reason".equals(faultElement.getLocalName())) {
                    // Unlike the SOAP 1.1 builder, every Text child is kept, each with the first
                    // attribute whose local name is lang, in any namespace, as its language.
                    newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                    // v1.2 Reason has text element which can have multiple sub-elements
                    // representing different languages.
                    Iterator reasonTexts = faultElement.getChildElements();
                    while (reasonTexts.hasNext()) {
                        OMElement reasonText = (OMElement) reasonTexts.next();
                        if ("Text".equals(reasonText.getLocalName())) {
                            SOAPFaultText faultText = soapFactory.createSOAPFaultText();
                            Iterator reasonTextAttributes = reasonText.getAllAttributes();
                            while (reasonTextAttributes.hasNext()) {
                                OMAttribute langAttr = (OMAttribute) reasonTextAttributes.next();
                                if (langAttr.getLocalName().equals("lang")) {
                                    faultText.setLang(langAttr.getAttributeValue());
                                    break;
                                }
                            }
                            faultText.setText(reasonText.getText());
                            newSoapFault.getReason().addSOAPText(faultText);
                        }
                    }
                } else if ("faultactor".equals(faultElement.getLocalName()) ||
                        "Role".equals(faultElement.getLocalName())) {
                    newSoapFault.setRole(soapFactory.createSOAPFaultRole());
                    newSoapFault.getRole().setRoleValue(faultElement.getText());
                } else if ("Node".equals(faultElement.getLocalName())) {
                    newSoapFault.setNode(soapFactory.createSOAPFaultNode());
                    newSoapFault.getNode().setNodeValue(faultElement.getText());
                } else if ("detail".equals(faultElement.getLocalName()) ||
                        "Detail".equals(faultElement.getLocalName())) {
                    newSoapFault.setDetail(soapFactory.createSOAPFaultDetail());
                    // add each child as a detail entry
                    Iterator detailChildren = faultElement.getChildElements();
                    while (detailChildren.hasNext()) {
                        newSoapFault.getDetail().addDetailEntry((OMElement) detailChildren.next());
                    }
                }

            } catch (RuntimeException re) {
                // don't stop now, process remaining elements
                logger.warn("RuntimeException encountered while parsing Fault element", re);
            } catch (Exception e) {
                // don't stop now, process remaining elements
                logger.warn("Exception encountered while parsing Fault element", e);
            }
        }
        return newSoapFault;
    }

    /**
     * Enables MTOM with the shared threshold on the context, then marks text for optimization
     * where the security settings' XPaths or ID references select it. Finally it adds the payload
     * to the body, mapped as "Body". Without web-services security only the two properties are set
     * and no text is marked.
     */
    protected static void addEncodedPayloadToBodyUsingMTOM(MessageContext messageContext, Message messageToSend, OMElement payload)
            throws AS4ProtocolSenderException {
        messageContext.setProperty("enableMTOM",
                Boolean.TRUE.toString());

        messageContext.setProperty("mtomThreshold", MTOM_THRESHOLD_VALUE);

        ArrayList<String> xPathes = new ArrayList<String>();
        ArrayList<String> idsReferences = new ArrayList<String>();

        String prefix = "";
        String url = "";

        WebservicesMessageSecurity msgSec = getWebServicesMessageSecurity(messageToSend);

        if (msgSec != null) {
            if (msgSec.hasXpathsToUseMtom()) {
                for (QNameToUseMtom qname : msgSec.getXpathsToUseMtom()) {
                    String localPart = qname.getLocalPart();
                    // Rewrites bare paths to prefixed ones. For example, prefix x and path
                    // /OptionsModels/Model give /x:OptionsModels/x:Model, while a path already
                    // containing /x: is left unchanged.
                    String strPrefix = "/" + qname.getPrefix() + ":";
                    // support either version of XPATH with our xpath or others
                    // /x:OptionsModels or /ns0:UCR/uid (both of these work for the same xpath)
                    if (!localPart.contains(strPrefix))
                        localPart = (localPart.replace("/", strPrefix));
                    // Overwritten on each entry, so the prefix and URI of the last entry are the
                    // ones bound for every XPath expression.
                    prefix = qname.getPrefix();
                    url = qname.getNamespaceURI();
                    xPathes.add(localPart);
                }
            }
            if (msgSec.hasIdrefsToUseMtom()) {
                for (String idRef : msgSec.getIdrefsToUseMtom()) {
                    idsReferences.add(idRef);
                }
            }

            try {
                int threshold = MTOM_THRESHOLD_VALUE;

                optimizeElements(payload, xPathes, true, prefix, url, threshold);
                // ID-reference expressions are evaluated without any namespace binding, and their
                // results are treated as attributes.
                optimizeElements(payload, idsReferences, false, prefix, url, threshold);

            } catch (JaxenException e) {
                // The Jaxen exception is not attached as the cause, so only this message reaches
                // the caller.
                throw new AS4ProtocolSenderException("Cannot add payload to SOAP Body due to payload parsing failure");
            }
        }

        messageContext.getEnvelope().getBody().addChild(payload);
        mapContentIdToPayloadId(messageContext, messageToSend, "Body");
    }

    /**
     * Runs each expression against the payload. Each selected element, or the element owning each
     * selected attribute, has its first child node checked, and only a text node longer than
     * threshold characters is marked for optimization.
     */
    protected static void optimizeElements(OMElement payload, ArrayList<String> xPaths, boolean useXpaths,
                                           String prefix, String url, int threshold) throws JaxenException {
        for (String xPathExpr : xPaths) {
            XPath xPath = new AXIOMXPath(xPathExpr);
            if (useXpaths) {
                xPath.addNamespace(prefix, url);
            }

            List nodeList = xPath.selectNodes(payload);
            if (nodeList != null && !nodeList.isEmpty()) {
                for (Object nodeItem : nodeList) {
                    OMNode node;
                    if (useXpaths) {
                        node = ((OMElement) nodeItem).getFirstOMChild();
                    } else {
                        node = ((OMAttribute) nodeItem).getOwner().getFirstOMChild();
                    }

                    if (node != null && (node instanceof OMText)) {
                        OMText textNode = (OMText) node;
                        // The comparison is strict, so with a threshold of 100 a 100-character
                        // text stays inline and a 101-character one is optimized.
                        if (textNode.getText().length() > threshold) {
                            textNode.setOptimize(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the configured SOAP Body size cap in megabytes. A missing, zero or negative value,
     * or a NumberFormatException from the lookup, yields the default of 2.
     */
    private static long getMaxBodyPayloadSizeMB() {
        long defaultBodyPayloadSize = Long.parseLong("2");
        try {
            long maxBodyPayloadSize = SystemProperties.getValueAsLong("ws.maxSoapBodyPayloadSizeMB", defaultBodyPayloadSize);
            return (maxBodyPayloadSize > 0) ? maxBodyPayloadSize : defaultBodyPayloadSize;
        } catch (NumberFormatException e) {
            return defaultBodyPayloadSize;
        }
    }

    /**
     * Parses the message content into an Axiom element after a size check, using a StAX factory
     * with external entities disabled.
     */
    protected static OMElement getPayloadAsOMElement(Message messageToSend)
            throws AS4ProtocolSenderException {
        OMElement payloadAsOMElement;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // coalescing is turned off when MTOM is not used
            if (!shouldUseMTOM(messageToSend)) {
                factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
            }

            // reject payloads larger than the configured maximum
            long maxBodyPayloadSize = getMaxBodyPayloadSizeMB();
            // The cap is converted to bytes with 1048576 per megabyte. For example, the default 2
            // gives 2,097,152, so content of length 3,000,000 throws before any parsing.
            if (messageToSend.getContent().length() > (maxBodyPayloadSize * 1048576L)) {
                throw new AS4ProtocolSenderException("Large PayLoad Error:"
                        + " Cannot add SOAP Body payload. Exceeds maximum configured SOAP Body payload size."
                        + " size= " + messageToSend.getContent().length() + " bytes, max=" + (maxBodyPayloadSize * 1048576L)
                        + " bytes. Large payload content in SOAP Body can cause performance issues.");
            }

            XMLStreamReader xsr = factory.createXMLStreamReader(new VirtualDataInputStream(messageToSend.getContent()));
            StAXOMBuilder builder = new StAXOMBuilder(xsr);
            // Only the document element is returned; the builder is not kept by this method.
            payloadAsOMElement = builder.getDocumentElement();
        } catch (XMLStreamException e) {
            throw new AS4ProtocolSenderException("getPayloadAsOMElement: cannot read payload content", e);
        }

        return payloadAsOMElement;
    }

    /**
     * Maps a content ID, an attachment's content ID or "Body", to the payload's ID as a context
     * property. A missing PayloadId is generated and stored on the message first, and a blank
     * content ID does nothing.
     */
    private static void mapContentIdToPayloadId(MessageContext messageContext, Message messageToSend, String contentID) {

        if (!StringUtil.isNullEmptyOrBlank(contentID)) {
            String payloadId = messageToSend.getMetadata("PayloadId");
            if (StringUtil.isNullEmptyOrBlank(payloadId)) {
                payloadId = Payload.generateIDValue();
                // we set it on the message so when we return from
                // the sendmessage call the map can be filled
                messageToSend.setMetadata("PayloadId", payloadId);
            }

            messageContext.setProperty(contentID, payloadId);
        }
    }


    public static boolean shouldAddPayload(Message messageToSend) {

        // Fragments are always added, before the content, payload location, pull-request or
        // original-message checks run.
        if (AS4Util.isFragment(messageToSend)) {
            return true;
        }

        // The payload-location cast to AS4 runs only when content is present, and a
        // DO_NOT_ATTACH_PAYLOAD location rules the payload out.
        boolean attach = (messageToSend.getContent() != null)
                && (((AS4) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() != PayloadLocation.DO_NOT_ATTACH_PAYLOAD);

        if (attach) {
            // Pull requests never carry the payload, and a message with an original message
            // carries it only when it is rerouted.
            attach = !AS4Util.isPullRequest(messageToSend)
                    && (AS4Util.getOriginalMessage(messageToSend) == null || AS4Util.isReRoutedMessage(messageToSend));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("shouldAddPayload: " + attach + " CoreId: " + messageToSend.getCoreId());
        }

        return attach;
    }

    public static boolean shouldUseSwA(Message messageToSend) {
        // fragments always go as attachments
        boolean attach = (AS4Util.isFragment(messageToSend) ||
                (((AS4) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() == PayloadLocation.ATTACHMENT));

        if (logger.isDebugEnabled()) {
            logger.debug("shouldUseSwA: " + attach + " CoreId: " + messageToSend.getCoreId());
        }

        return attach;
    }


    /**
     * Returns false when no web-services message security is found, so MTOM is off by default.
     */
    public static boolean shouldUseMTOM(Message messageToSend) {
        boolean shouldUseMtom = false;
        WebservicesMessageSecurity messageSec = getWebServicesMessageSecurity(messageToSend);
        if (messageSec != null) {
            shouldUseMtom = messageSec.isUseMtom();
        }

        return shouldUseMtom;
    }

    protected static WebservicesMessageSecurity getWebServicesMessageSecurity(Message messageToSend) {

        // A child message is resolved to its parent, so children always use the parent's
        // collaboration security. A child without Child state keeps its own.
        if (messageToSend.isChild()) {
            ChildMessageState childMessageState = (ChildMessageState) messageToSend.getState("Child");
            if (childMessageState != null) {
                messageToSend = childMessageState.getParent();
            }
        }

        BinaryCollaboration bc = messageToSend.getBinaryCollaboration();
        if (bc != null) {
            BusinessProtocol bp = bc.getBusinessProtocol();
            // Non-AS4 protocols, and security settings of any other type, give null.
            if (bp instanceof AS4) {
                MessageSecurity messageSecurity = bp.getMessageSecurity();
                if (messageSecurity != null && messageSecurity instanceof WebservicesMessageSecurity) {
                    return (WebservicesMessageSecurity) messageSecurity;
                }
            }
        }

        return null;
    }
    /**
     * Written as the DocumentType metadata when a Fault payload is turned into a SOAP fault.
     */
    private static final String SOAP_FAULT_DOCUMENT_TYPE = "SOAP Fault";
    /**
     * Serves both as the mtomThreshold context property and as the character-length cut-off used
     * when marking text for optimization.
     */
    public static final int MTOM_THRESHOLD_VALUE = 100;

}
