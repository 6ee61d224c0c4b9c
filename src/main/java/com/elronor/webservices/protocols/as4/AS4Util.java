/*
 * Static helpers used by the AS4 messaging handlers to inspect and transform messages and their
 * SOAP headers. On send, compressPayload gzips the payload through getCompressedData; on receive,
 * decompressPayload unpacks it through getDecompressedData. Both keep the
 * ebXML.Payload.PartProperty metadata for CompressionType, MimeType and CharacterSet in step with
 * the content. Header lookups build namespace-qualified names with the create...QName methods and
 * fetch the first or all matching children, while the is... predicates classify messages mostly
 * from metadata such as ebXML.SignalType and UserMessage. Rerouting copies child payloads,
 * unpackaged states and metadata onto a new outbound parent. The fragment methods take
 * TokenManager tokens on a group id before changing the delivered or rejected state of sibling
 * fragments.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.BinaryCollaborationException;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.ProtocolSenderState;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ws2.util.PasswordCallbackHandler;
import com.elronor.xml.util.XMLUtil;
import com.fortify.annotations.FortifySQLValidate;
import com.fortify.annotations.FortifyValidate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.persistence.EntityManager;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no instance state; every member is static, so callers share only the logger and the values
 * they pass in.
 */
public class AS4Util {
    /**
     * Registry name of the Axis2 configuration used for AS4; getAs4AxisConfigFile resolves it
     * through FileRegistry rather than treating it as a path.
     */
    public static final String AS4_AXIS_CONFIG_FILE = "axis2_as4.xml";

    private static final Logger logger = Logger.getLogger(AS4Util.class);

    /**
     * Probes for a gzip header: the GZIPInputStream constructor reads and checks the header at
     * once, so an IOException there means the data is not gzip. The probe consumes bytes and
     * closes the given stream, so callers must pass a stream they no longer need.
     */
    private static boolean isCompressed(InputStream input) {
        try {
            // Try-with-resources closes the wrapper and with it the underlying stream, which is
            // why compressPayload opens a separate stream only for this check.
            try (GZIPInputStream gzipInput = new GZIPInputStream(input)) {
                // header checked
            }
        } catch (IOException e) {
            // Empty or non-gzip content both land here and count as not compressed.
            return false;
        }
        return true;
    }

    /**
     * Content sniffing by AutoRec, used to record the payload's real type before it is replaced by
     * its gzip form.
     */
    private static String determineMimeType(VirtualData data) {
        AutoRec autorec = new AutoRec();
        return autorec.determineMimeType(data);
    }

    /**
     * Builds the metadata key for an ebXML part property, for example "CompressionType" gives
     * "ebXML.Payload.PartProperty.CompressionType".
     */
    public static String getMMDPartPropertyName(String propertyName) {
        return "ebXML.Payload.PartProperty." + propertyName;
    }

    /**
     * Decides whether a received payload must be gunzipped. A missing or blank CompressionType
     * part property means no; the value "application/gzip" together with a content type of
     * "application/gzip" means yes; any other combination is rejected as a decompression failure
     * rather than ignored.
     */
    private static boolean hasCompressedPayload(Message message) throws AS4Exception {
        boolean isPayloadCompressed = false;
        String partPropertyCompressionType = getMMDPartPropertyName("CompressionType");
        String compressionType = message.getMetadata(partPropertyCompressionType);
        if (!StringUtil.isNullEmptyOrBlank(compressionType)) {
            // Both checks are exact, case-sensitive string matches, so a content type with
            // parameters such as a charset fails the second one.
            if (compressionType.equals("application/gzip")
                    && "application/gzip".equals(message.getContentMimeType())) {
                isPayloadCompressed = true;
            } else {
                // The AS4Exception carries the message and error type so decompressPayload can
                // copy the code and description onto the parent before rejecting it.
                throw new AS4Exception(message, ErrorType.DECOMPRESSION_FAILURE,
                        "Unexpected value for eb:PartInfo/eb:PartProperties/" + // NOI18N
                                "eb:Property/@name=\"" + "CompressionType" + "\"" // NOI18N
                                + " (" + compressionType + ") or for " + "Content-Type" + " Header (" // NOI18N
                                + message.getContentMimeType() + "), expecting " // NOI18N
                                + "application/gzip");
            }
        }
        return isPayloadCompressed;
    }

    /**
     * Records on the sent message that its payload is gzip and what it was before compression.
     * When the payload was already gzip on arrival, compressPayload passes "application/gzip" as
     * originalMimeType, so MimeType then also reads gzip.
     */
    private static void updateMessageWithCompressInfo(Message message, String originalMimeType,
                                                      boolean isPayloadCompressed) {
        String partPropertyMimeType = getMMDPartPropertyName("MimeType");
        String partPropertyCompressionType = getMMDPartPropertyName("CompressionType");

        // Keep the original file name only when the payload is compressed here.
        if (!isPayloadCompressed) {
            String consumptionFileName = message.getConsumptionFilename();
            if (!StringUtil.isNullEmptyOrBlank(consumptionFileName)) {
                message.setProductionFilename(consumptionFileName);
            }
        }

        // Both part properties are written whether or not this method did the compressing, so the
        // receiver always sees CompressionType and MimeType for a compressed payload.
        message.setMetadata(partPropertyCompressionType, "application/gzip");
        message.setMetadata(partPropertyMimeType, originalMimeType);
    }

    /**
     * Restores the pre-compression view of a received payload after decompressPayload has replaced
     * its content: the MimeType part property becomes the content type, CharacterSet is checked,
     * and the consumption file name is carried over as production file name.
     */
    private static void updateMessageWithDecompressInfo(Message message) throws AS4Exception {
        String originalMimeType;
        String partPropertyMimeType = getMMDPartPropertyName("MimeType");
        originalMimeType = message.getMetadata(partPropertyMimeType);
        // A compressed AS4 payload without a MimeType part property cannot be given a content
        // type, so it is an invalid header rather than a silent default.
        if (StringUtil.isNullEmptyOrBlank(originalMimeType)) {
            throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing value for eb:PartInfo/eb:PartProperties/"
                    + "eb:Property/@name=\"" + "MimeType" + "\"");
        }

        // The ContentType constructor is used only as a syntax check; the parsed object is
        // discarded and the raw string is stored.
        try {
            new ContentType(originalMimeType);
        } catch (ParseException e) {
            throw new AS4Exception(message, ErrorType.VALUE_INCONSISTENT, "Invalid value ('" + originalMimeType
                    + "') for eb:PartInfo/eb:PartProperties/" + "eb:Property/@name=\"" + "MimeType"
                    + "\".");
        }

        // Set original mime type
        message.setContentMimeType(originalMimeType);

        // Validate character set
        String characterSet = message.getMetadata(getMMDPartPropertyName("CharacterSet"));
        // CharacterSet is optional; it is only validated when present. The content type has
        // already been replaced by this point, so a charset failure leaves the message with the
        // new content type set.
        if (!StringUtil.isNullEmptyOrBlank(characterSet)) {
            try {
                // Charset.forName throws for malformed names and for names this JVM does not
                // support, and both are reported as an inconsistent value.
                Charset.forName(characterSet);
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                throw new AS4Exception(message, ErrorType.VALUE_INCONSISTENT, "Invalid value ('" + characterSet
                        + "') for " + "eb:PartInfo/eb:PartProperties/" + "eb:Property/@name=\""
                        + "CharacterSet" + "\".");
            }
        }

        // Use the consumption file name as production file name.
        String consumptionFileName = message.getConsumptionFilename();
        // A blank consumption file name leaves the production file name untouched.
        if (!StringUtil.isNullEmptyOrBlank(consumptionFileName)) {
            message.setProductionFilename(consumptionFileName);
        }
    }

    /**
     * Rebuilds the eb:UserMessage header of a stored message from the XML text kept in its
     * UserMessage metadata; null when the message or that metadata is absent.
     */
    public static UserMessage getOriginalUserMessage(MessageContext msgContext, Message message)
            throws XMLStreamException, AS4Exception {
        if (message == null) {
            return null;
        }

        // The metadata holds serialized XML; AXIOMUtil.stringToOM parses it back into an element
        // and can throw XMLStreamException on malformed text.
        String userMessageString = message.getMetadata("UserMessage");
        return userMessageString != null ? new UserMessage(new AS4SOAPHeader(msgContext, message),
                AXIOMUtil.stringToOM(userMessageString)) : null;
    }

    /**
     * This method returns the original CI Message referenced by the RefToMessageCoreId metadata.
     * If that metadata is not set then this method returns null.
     */
    public static Message getOriginalMessage(Message message) {
        // The boolean passed to getInstanceCoreId is forwarded as given; only the presence of the
        // metadata decides between a lookup and null.
        String mdRefToMessageCoreId = message.getMetadata("RefToMessageCoreId");
        return mdRefToMessageCoreId != null ? Message.getInstanceCoreId(mdRefToMessageCoreId, false) : null;
    }

    /**
     * This method returns the original CI Message with matching AS4 messageId in the database. It
     * uses MessageState to identify messages. If the messageId values does not match then this
     * method returns null.
     */
    public static Message getOriginalMessageByRefToMessageId(String refToMessageId, boolean isInbound) {
        if (StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            return null;
        }

        MessageState state;

        // Inbound signals point at messages this side packaged, so the packaged state is searched;
        // outbound ones point at received messages, found through their unpackaged state, both
        // under AS4 version "1.2".
        if (isInbound) {
            state = PackagedMessageState.find(refToMessageId, "AS4", "1.2");
        } else {
            state = UnpackagedMessageState.find(refToMessageId, "AS4", "1.2",
                    null, false);
        }

        Message originalMessage = null;
        // A state without a message is treated like no match and yields null.
        if (state != null && state.getMessage() != null) {
            originalMessage = state.getMessage();
            // When the id matches a payload child, the parent message is returned instead, since
            // acknowledgements concern the whole AS4 message.
            if (originalMessage.isChild()) {
                MessageState childMessageState = originalMessage.getState("Child");
                if (childMessageState != null) {
                    originalMessage = ((ChildMessageState) childMessageState).getParent();
                }
            }
        }

        return originalMessage;
    }

    /**
     * Works out whether the message must be signed and caches the answer in the ShouldSign context
     * property, so the party and collaboration lookups run once per message context.
     */
    public static boolean shouldSign(MessageContext msgContext, Message message, boolean isInbound)
            throws CollaborationManagerException, PartyManagerException {
        // A value already stored by an earlier call short-circuits the whole computation.
        Boolean shouldSign = (Boolean) msgContext.getProperty("ShouldSign");
        if (shouldSign == null) {
            if (isInbound) {
                String partyId = null;
                // For a synchronous response the owning party is the receiver of the message,
                // found by its routing id; otherwise it is the owner of the business protocol
                // bound to the consumption exchange point.
                if (isSynchronousResponseMessage(message)) {
                    RoutingId routingId = message.getReceiverRoutingId();
                    Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
                    if (party != null) {
                        partyId = party.getId().toString();
                    }
                } else if (message.getConsumptionExchangePoint() != null
                        && BusinessProtocol.getInstance(message.getConsumptionExchangePoint()) != null) {
                    BusinessProtocol bp = BusinessProtocol.getInstance(message.getConsumptionExchangePoint());
                    partyId = bp.getOwningParty().getId().toString();
                }

                // With no party or no action tree shouldSign stays null, which the final line
                // turns into false.
                if (partyId != null) {
                    // If an action tree exists, check to see if the message needs to be signed.
                    if (ActionManager.getInstance().getActionTree() != null) {
                        // Signing is requested when either the signing or the encryption check of
                        // the party's validation config would run for this message.
                        MessageValidationConfig mvc = MessageValidationConfig.create(partyId);
                        // If Signing or Encryption Check is set to anything besides none, set
                        // shouldSign to true. Response needs to be signed even though encryption is
                        // set to none
                        shouldSign = (mvc.getSigningCheck().shouldPerformCheckSigning(message)
                                || mvc.getEncryptionCheck().shouldPerformCheckEncryption(message));
                    }
                }
            } else {
                // Outbound messages read the flag straight from the message security of their
                // collaboration's business protocol; a missing collaboration is not handled here.
                BinaryCollaboration binaryCollaboration = CollaborationManager.getInstance()
                        .getBinaryCollaboration(message);
                BusinessProtocol businessProtocol = binaryCollaboration.getBusinessProtocol();
                shouldSign = businessProtocol.getMessageSecurity().isSignMessage();
            }
            // Stores the result, possibly null, under the same key read above.
            msgContext.setProperty("ShouldSign", shouldSign);
        }
        // Null means no decision could be made and is reported as not signing.
        return shouldSign == null ? false : shouldSign.booleanValue();
    }

    /**
     * Depth-first, pre-order search for the first element whose plain id attribute or wsu:Id
     * attribute equals contentId, starting with parentElement itself; used to resolve signature
     * reference targets.
     */
    public static OMElement getElementWithId(OMElement parentElement, String contentId) {
        if (parentElement == null) {
            return null;
        }

        // The unqualified "id" and the WS-Security utility "Id" are both accepted because
        // references may point at either form.
        OMAttribute idAttribute = parentElement.getAttribute(new QName(null, "id"));
        OMAttribute wsuIdAttribute = parentElement.getAttribute(createWSUName("Id"));
        if ((idAttribute != null && idAttribute.getAttributeValue().equals(contentId))
                || (wsuIdAttribute != null && wsuIdAttribute.getAttributeValue().equals(contentId))) {
            return parentElement;
        }

        // Children are searched in document order and the first match in any subtree ends the
        // search, so with duplicate ids the earliest one wins.
        Iterator childElementIterator = parentElement.getChildElements();
        while (childElementIterator.hasNext()) {
            OMElement childElement = (OMElement) childElementIterator.next();
            childElement = getElementWithId(childElement, contentId);
            if (childElement != null) {
                return childElement;
            }
        }

        return null;
    }

    /**
     * Returns the first child in the ebMS 3.0 core namespace with the given local name, or null
     * when the parent or child is missing.
     */
    public static OMElement getAS4ChildElement(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getFirstChildWithName(createEBMS30QName(childElementName));
    }

    /**
     * Unlike the other child lookups, this one enforces at most one match: a second element with
     * the same multi-hop (mf) name is an invalid header, reported with the XPath of the parent.
     */
    public static OMElement getMFChildElement(Message message, OMElement parentElement, String childElementName)
            throws AS4Exception {
        if (parentElement == null) {
            return null;
        }

        OMElement childElement = null;
        // Only the first two matches are examined; the iterator is never drained.
        Iterator childElements = parentElement.getChildrenWithName(createMFQName(childElementName));
        if (childElements != null && childElements.hasNext()) {
            childElement = (OMElement) childElements.next();
            if (childElements.hasNext()) {
                throw new AS4Exception(message, ErrorType.INVALID_HEADER,
                        "Multiple elements(" + childElementName + ")", "//SOAPHeader/" + AS4Message.prepareXPath(parentElement));
            }
        }

        return childElement;
    }

    /**
     * Same lookup as getMFChildElement but returns the first match without checking for
     * duplicates.
     */
    public static OMElement getMFElement(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getFirstChildWithName(AS4Util.createMFQName(childElementName));
    }

    /**
     * Lookups in the XML Signature namespace, used by the getSignature chain below to walk into
     * ds:Signature.
     */
    public static OMElement getDSigChildElement(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getFirstChildWithName(createDSigName(childElementName));
    }

    /**
     * Returns an iterator of all matching ds children, or null when the parent is null, so callers
     * must check for null before iterating.
     */
    public static Iterator getDSigChildElements(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getChildrenWithName(createDSigName(childElementName));
    }

    /**
     * Looks up a child in the WS-Security extension namespace, for example the wsse:Security
     * header block.
     */
    public static OMElement getWSSEChildElement(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getFirstChildWithName(createWSSEName(childElementName));
    }

    /**
     * Looks up a WS-Addressing child element by local name.
     */
    public static OMElement getWSAChildElement(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getFirstChildWithName(createAddressingQName(childElementName));
    }

    /**
     * Looks up children in the ebBP signals namespace, where receipts carry their non-repudiation
     * information.
     */
    public static OMElement getEbXMLBpSignalChildElement(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getFirstChildWithName(createEbXMLBpSigName(childElementName));
    }

    /**
     * Returns all matching ebBP signal children, or null for a null parent.
     */
    public static Iterator<OMElement> getEbXMLBpSignalChildElements(OMElement parentElement, String childElementName) {
        if (parentElement == null) {
            return null;
        }

        return parentElement.getChildrenWithName(createEbXMLBpSigName(childElementName));
    }

    /**
     * The create... methods pair a fixed namespace URI with the caller's local name; the namespace
     * strings must match the received XML exactly for any lookup to succeed.
     */
    public static QName createNoNamespaceQName(String localName) {
        return new QName(null, localName);
    }

    public static QName createSOAP12QName(String localName) {
        return new QName("http://www.w3.org/2003/05/soap-envelope", localName);
    }

    public static QName createSOAP11QName(String localName) {
        return new QName("http://schemas.xmlsoap.org/soap/envelope/", localName);
    }

    /**
     * ebMS 3.0 core namespace used for eb:Messaging, eb:SignalMessage and eb:Error lookups.
     */
    public static QName createEBMS30QName(String localName) {
        return new QName("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", localName);
    }

    public static QName createMFQName(String localName) {
        return new QName("http://docs.oasis-open.org/ebxml-msg/v3.0/ns/mf/2010/04/", localName);
    }

    public static QName createAddressingQName(String localName) {
        return new QName("http://www.w3.org/2005/08/addressing", localName);
    }

    public static QName createWSSEName(String localName) {
        return new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", localName);
    }

    public static QName createWSUName(String localName) {
        return new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                localName);
    }

    public static QName createDSigName(String localName) {
        return new QName("http://www.w3.org/2000/09/xmldsig#", localName);
    }

    public static QName createEbXMLBpSigName(String localName) {
        return new QName("http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", localName);
    }

    /**
     * Joins the elements from startIndex onward with the separator; for example {"a","b","c"}, 1
     * and "." give "b.c". A startIndex at or past the end gives an empty string, and a null array
     * gives null.
     */
    public static String createMetadataName(String[] metadataElements, int startIndex, String separator) {
        if (metadataElements == null) {
            return null;
        }

        StringBuilder metadataName = new StringBuilder();

        // Build the metadata name.
        for (int i = startIndex; i < metadataElements.length; ++i) {
            // The separator goes between elements only, never before the first or after the last.
            if (i != startIndex) {
                metadataName.append(separator);
            }

            metadataName.append(metadataElements[i]);
        }

        return metadataName.toString();
    }

    /**
     * This method is used to check if the payload needs to be compressed and sent to AS4 or not. If
     * so, the payload is compressed and the compression part properties are set.
     *
     * @param payloadMessage Message
     * @param messageToSend Message
     * @return boolean true if the payload is compressed
     * @throws AS4ProtocolSenderException
     */
    public static boolean compressPayload(Message payloadMessage, Message messageToSend) throws AS4ProtocolSenderException {
        boolean compressPayload;

        // Compress payload only if
        // 1. The message protocol version is to be compressed
        // 2. The message payload is already compressed
        // 3. The message is re-routed and as4 payload is already compressed
        compressPayload = messageToSend != null && !isFragment(messageToSend)
                && ((AS4) messageToSend.getBinaryCollaboration().getBusinessProtocol()).isCompressed();

        // Check to see if the message content is already gzipped.
        if (!compressPayload && payloadMessage.getContentMimeType().equals("application/gzip")) {
            // Content that the message already labels as gzip is treated as needing the
            // compression metadata even when the protocol does not ask for compression.
            compressPayload = true;
        }

        // Verify content type if it is a re-routed message
        if (!compressPayload && isReRoutedMessage(payloadMessage)) {
            // A rerouted payload keeps the compression part property it arrived with, so its
            // earlier compression is carried into the new send.
            String partPropertyCompressionType = getMMDPartPropertyName("CompressionType");
            String compressionType = payloadMessage.getMetadata(partPropertyCompressionType);
            if (!StringUtil.isNullEmptyOrBlank(compressionType)
                    && compressionType.equals("application/gzip")) {
                compressPayload = true;
            }
        }

        if (compressPayload) {
            // Update payload for the current message
            try {
                // The same VirtualData is read twice: once for the gzip probe and, if needed,
                // again for mime detection and compression.
                VirtualData payloadToCompress = payloadMessage.getContent();
                // A dedicated stream is used for the probe because isCompressed closes what it
                // reads.
                VirtualDataInputStream payloadStream = new VirtualDataInputStream(payloadToCompress);
                String originalMimeType = "application/gzip";
                boolean isPayloadCompressed;
                // The finally closes the stream even when the probe throws; the probe has usually
                // closed it already.
                try {
                    isPayloadCompressed = isCompressed(payloadStream);
                } finally {
                    payloadStream.close();
                }
                // Only content that is not gzip yet is sniffed and compressed, so an already
                // gzipped payload is never compressed twice.
                if (!isPayloadCompressed) {
                    originalMimeType = determineMimeType(payloadToCompress);
                    // Any non-blank algorithm makes getCompressedData use gzip; the mime string
                    // here just selects compression.
                    payloadMessage.setContent(getCompressedData(payloadToCompress, "application/gzip"));
                }
                // Runs for both paths so CompressionType and MimeType are always set once
                // compressPayload decides to compress.
                updateMessageWithCompressInfo(payloadMessage, originalMimeType, isPayloadCompressed);
            } catch (IOException e) {
                throw new AS4ProtocolSenderException("Unable to compress payload.", e);
            }
        }

        return compressPayload;
    }

    /**
     * Gzips the whole data into a new VirtualData. A blank algorithm returns the input itself; any
     * non-blank value, whether "gzip" or "application/gzip", selects gzip.
     */
    public static VirtualData getCompressedData(VirtualData dataToCompress, String compressionAlgorithm) throws IOException {
        if (StringUtil.isNullEmptyOrBlank(compressionAlgorithm)) {
            return dataToCompress;
        }

        VirtualDataOutputStream virtualDataOutputStream = new VirtualDataOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so the result is only read after
        // the try block ends.
        try (GZIPOutputStream zippedOutputStream = new GZIPOutputStream(virtualDataOutputStream)) {
            dataToCompress.writeTo(zippedOutputStream);
        }
        return virtualDataOutputStream.getVirtualData();
    }

    /**
     * Mirror of getCompressedData: blank algorithm returns the input unchanged, anything else is
     * read as gzip.
     */
    public static VirtualData getDecompressedData(VirtualData dataToDecompress, String compressionAlgorithm)
            throws IOException {
        if (StringUtil.isNullEmptyOrBlank(compressionAlgorithm)) {
            return dataToDecompress;
        }

        VirtualDataInputStream virtualDataInputStream = new VirtualDataInputStream(dataToDecompress);
        // The GZIPInputStream constructor reads the header immediately, so content that is not
        // gzip fails here with an IOException, which decompressPayload turns into a rejection.
        GZIPInputStream zippedInputStream = new GZIPInputStream(virtualDataInputStream);
        return new VirtualData(zippedInputStream);
    }

    /**
     * Gunzips a received payload child in place. Messages without a parent are left alone, and
     * every failure is reported on the parent, which is rejected together with all of its children
     * instead of an exception reaching the caller.
     */
    public static void decompressPayload(Message message, Message parentMessage) {
        if (parentMessage == null) {
            return;
        }
        // check if message is compressed or not
        try {
            // Throws AS4Exception for an unexpected CompressionType, which the catch below reports
            // with its own error type.
            if (!hasCompressedPayload(message)) {
                return;
            }
            // The content is replaced before the metadata is updated, so
            // updateMessageWithDecompressInfo sees the decompressed payload.
            VirtualData payloadToDecompress = message.getContent();
            message.setContent(getDecompressedData(payloadToDecompress, "application/gzip"));
            // Marks the packaging state as MIME gzip, recording that compression was applied to
            // this part.
            message.getCurrentPackagingState().setCompressionType(CompressionType.MIME_GZIP);
            updateMessageWithDecompressInfo(message);
        } catch (IOException e) {
            // I/O failures carry no AS4 error type of their own, so they are reported as a
            // decompression failure with the exception text as description.
            ErrorType decompressionError = ErrorType.DECOMPRESSION_FAILURE;
            parentMessage.setMetadata("ebXML.Error.Code", decompressionError.getErrorCode());
            parentMessage.setMetadata("ebXML.Error.Description", e.getMessage());
            AS4Util.rejectMessage(parentMessage, AS4Util.formatErrorMsg(decompressionError, e.getMessage()));
        } catch (AS4Exception e) {
            // AS4 errors keep the type chosen where they were thrown, for example INVALID_HEADER
            // for a missing MimeType.
            ErrorType decompressionError = e.getErrorType();
            parentMessage.setMetadata("ebXML.Error.Code", decompressionError.getErrorCode());
            parentMessage.setMetadata("ebXML.Error.Description", e.getDescription());
            AS4Util.rejectMessage(parentMessage, e.getMessage());
        }
    }

    /**
     * True only when the SOAP body holds a fault and the header's eb:Messaging/eb:SignalMessage
     * contains at least one eb:Error, that is a fault that also carries an AS4 error signal.
     */
    public static boolean isAS4SyncErrorWithFault(MessageContext msgContext) {
        if (msgContext == null || msgContext.getEnvelope() == null || msgContext.getEnvelope().getBody() == null) {
            return false;
        }
        boolean isErrorSignalMsg = false;
        SOAPHeader header = msgContext.getEnvelope().getHeader();
        // A missing header or a body without fault ends the check with false.
        if (header != null && msgContext.getEnvelope().getBody().hasFault()) {
            OMElement messaging = getAS4ChildElement(header, "Messaging");
            if (messaging != null) {
                OMElement signalMessageElement = getAS4ChildElement(messaging, "SignalMessage");
                if (signalMessageElement != null) {
                    // One eb:Error child is enough; the errors themselves are not inspected.
                    Iterator errorElements = signalMessageElement.getChildrenWithName(AS4Util.createEBMS30QName("Error"));
                    isErrorSignalMsg = (errorElements != null && errorElements.hasNext());
                }
            }
        }
        return isErrorSignalMsg;
    }

    /**
     * Returns the element text, null when the element itself is null, and throws INVALID_HEADER
     * with the element's XPath when the text is blank.
     */
    @FortifyValidate("return")
    @FortifySQLValidate("return")
    public static String getNotEmptyElementText(Message message, OMElement element) throws AS4Exception {
        if (element == null) {
            return null;
        }
        // getText joins the element's text nodes, so whitespace alone counts as blank.
        String text = element.getText();
        if (StringUtil.isNullEmptyOrBlank(text)) {
            throw new AS4Exception(message, ErrorType.INVALID_HEADER,
                    "The value of element(" + element.getLocalName() + ") is not valid",
                    "//SOAPHeader/" + AS4Message.prepareXPath(element));
        }
        return text;
    }

    @FortifyValidate("return")
    @FortifySQLValidate("return")
    public static String getNotEmptyAttributeValue(Message message, OMElement element, OMAttribute attribute)
            throws AS4Exception {
        if (element == null || attribute == null) {
            return null;
        }

        // The value is returned untrimmed; only the blank check looks past whitespace.
        String attributeValue = attribute.getAttributeValue();
        if (StringUtil.isNullEmptyOrBlank(attributeValue)) {
            throw new AS4Exception(message, ErrorType.INVALID_HEADER,
                    "The value of attribute(" + element.getLocalName() + "/@" + attribute.getLocalName() + ") is not valid",
                    "//SOAPHeader/" + UserMessage.prepareXPath(element));
        }
        return attributeValue;
    }

    /**
     * Adds an AS4 error signal to the SOAP fault that is being returned, using the message stored
     * under ci.message. When that cannot be built, the fault goes out without it and its reason
     * text says so.
     */
    public static void createFaultSignalMessage(MessageContext msgContext) throws AxisFault {
        try {
            // The received message may be null here; AS4SOAPHeader receives it as is.
            Message receivedMessage = (Message) msgContext.getProperty("ci.message");
            AS4SOAPHeader container = new AS4SOAPHeader(msgContext, receivedMessage);
            container.setIsGeneralFault(true);
            container.createMessage();
        } catch (AxisFault | PartyManagerException | CollaborationManagerException | XMLStreamException | AS4Exception e) {
            // Relies on the envelope already holding a fault with at least one reason text, since
            // the note is appended to the first one.
            SOAPFaultReason faultReason = msgContext.getEnvelope().getBody().getFault().getReason();
            String reasonText = faultReason.getFirstSOAPText().getText();
            faultReason.getFirstSOAPText().setText(reasonText + " Unable to envelope Error Signal message for Fault");
        }
    }

    /**
     * Joins all fault reason texts with ", ", for example texts "A" and "B" give "A, B"; an
     * envelope without a fault gives an empty string.
     */
    public static String getFaultReason(SOAPEnvelope envelope) {
        StringBuilder faultReason = new StringBuilder();
        if (envelope.getBody().hasFault()) {
            SOAPFaultReason soapReason = envelope.getBody().getFault().getReason();
            // getAllSoapTexts returns a raw list, so each entry is cast to SOAPFaultText.
            for (Object o : soapReason.getAllSoapTexts()) {
                SOAPFaultText reasonText = (SOAPFaultText) o;
                if (faultReason.length() != 0) {
                    faultReason.append(", ");
                }
                faultReason.append(reasonText.getText());
            }
        }
        return faultReason.toString();
    }

    /**
     * Joins each error's toString with ", " for event details; null or empty input gives an empty
     * string.
     */
    public static String getErrorDetails(ArrayList<Error> errors) {
        StringBuilder errorEventDetail = new StringBuilder();

        if (errors == null) {
            return errorEventDetail.toString();
        }

        for (Error error : errors) {
            if (errorEventDetail.length() > 0) {
                errorEventDetail.append(", ");
            }
            errorEventDetail.append(error.toString());
        }

        return errorEventDetail.toString();
    }

    /**
     * True as soon as any error has severity "failure"; the match is case-sensitive and null input
     * gives false.
     */
    public static boolean isFailureSeverity(ArrayList<Error> errors) {
        boolean isFailureSeverity = false;
        if (errors != null) {
            for (Error error : errors) {
                if (error.getSeverityType().equals("failure")) {
                    isFailureSeverity = true;
                    break;
                }
            }
        }
        return isFailureSeverity;
    }

    /**
     * Variant of getOriginalMessageByRefToMessageId that fails instead of returning null, with an
     * OTHER error pointing at eb:SignalMessage.
     */
    public static Message findOriginalMessageByMessageId(Message receivedMessage, String messageId, boolean isInbound)
            throws AS4Exception {
        Message originalMessage = getOriginalMessageByRefToMessageId(messageId, isInbound);
        if (originalMessage == null) {
            throw new AS4Exception(receivedMessage, ErrorType.OTHER,
                    "Message(" + messageId + ") to be acknowledged "
                            + "is either in rejected state or does not exists. ",
                    "//SOAPHeader/eb:Messaging/eb:SignalMessage");
        }
        return originalMessage;
    }

    /**
     * A message counts as an AS4 user message when it still carries the serialized eb:UserMessage
     * header in its UserMessage metadata; signals do not.
     */
    public static boolean isAS4UserMessage(Message message) {
        return !StringUtil.isNullEmptyOrBlank(message.getMetadata("UserMessage"));
    }

    /**
     * A synchronous response here is a signal that refers to an earlier message.
     */
    public static boolean isAS4SyncResponse(Message message) {
        return message.getRefToMessage() != null && !isAS4UserMessage(message);
    }

    /**
     * Reads the IsAsynchronousResponse flag; a missing value parses as false.
     */
    public static boolean isAS4AsyncResponse(Message message) {
        return Boolean.parseBoolean(message.getMetadata("IsAsynchronousResponse"));
    }

    /**
     * True only for a receipt whose ebXML.Error.Code equals the INVALID_RECEIPT code.
     */
    public static boolean isInvalidReceipt(Message message) {
        String errorCode = message.getMetadata("ebXML.Error.Code");
        return isReceipt(message) && !StringUtil.isNullEmptyOrBlank(errorCode)
                && errorCode.equals(ErrorType.INVALID_RECEIPT.getErrorCode());
    }

    /**
     * An outbound error signal with no referenced message, meaning the error was created by the
     * back end rather than in reply to a received message.
     */
    public static boolean isBackendGeneratedError(Message message) {
        if (message == null) {
            return false;
        }

        String signalAction = message.getMetadata("ebXML.SignalType");

        // Each condition is required; for example an error signal that refers to a message is not
        // back end generated.
        return message.getRefToMessage() == null
                && signalAction != null
                && signalAction.equals("ebXML.Error")
                && message.isDirectionOutbound();
    }

    /**
     * Same test for receipts but without the direction check; unlike isBackendGeneratedError, a
     * null message is not handled.
     */
    public static boolean isBackendGeneratedReceipt(Message message) {
        String signalAction = message.getMetadata("ebXML.SignalType");

        return message.getRefToMessage() == null
                && signalAction != null
                && signalAction.equals("ebXML.Receipt");
    }
    /**
     * isPullRequest, isReceipt and isErrorSignal all compare ebXML.SignalType against one fixed
     * value and return false for a null message or missing type.
     */
    public static boolean isPullRequest(Message message) {
        String signalAction = message != null ? message.getMetadata("ebXML.SignalType") : null;
        return signalAction != null && signalAction.equals("ebXML.PullRequest");
    }

    public static boolean isReceipt(Message message) {
        String signalAction = message != null ? message.getMetadata("ebXML.SignalType") : null;
        return signalAction != null && signalAction.equals("ebXML.Receipt");
    }

    public static boolean isErrorSignal(Message message) {
        String signalAction = message != null ? message.getMetadata("ebXML.SignalType") : null;
        return signalAction != null && signalAction.equals("ebXML.Error");
    }

    /**
     * Whether receipts are expected: outbound messages read AS4 settings from their own
     * collaboration, others from the exchange point chosen by getConsumptionBusinessProtocol.
     */
    public static boolean isReceiptAware(Message message) throws UnrecoverableReceiveException {
        if (message == null) {
            return false;
        }
        // The direction is compared as the literal "Outbound"; any other value, including null,
        // takes the consumption path.
        if ("Outbound".equals(message.getDirection())) {
            return ((AS4) message.getBinaryCollaboration().getBusinessProtocol()).isAckRequested();
        } else {
            // May throw UnrecoverableReceiveException when no AS4 protocol is bound to the
            // exchange point.
            return getConsumptionBusinessProtocol(message).isAckRequested();
        }
    }

    /**
     * Copies the GroupPayloadsForB2Bi consumption setting of the exchange point onto a received
     * parent and each of its children. It does nothing unless messaging profiles are enabled and
     * the message is a parent.
     */
    public static void addGroupAttachmentsInformation(Message receivedMessage) throws UnrecoverableReceiveException {
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }
        if (receivedMessage.getState("Parent") == null) {
            return;
        }
        // Uses getConsumptionExchangePoint, so a pulled response may be handled with the exchange
        // point named on its pull request.
        ExchangePoint exchangePoint = getConsumptionExchangePoint(receivedMessage);
        if (exchangePoint == null) {
            logger.warn("No exchange point found for processing message: " + receivedMessage.getCoreId());
            return;
        }
        ConsumptionProperties consumptionProperties = exchangePoint.getConsumptionProps();

        // Exchange points without consumption properties leave the message unchanged.
        if (consumptionProperties != null) {
            for (ConsumptionMetadata consumptionMetadata : consumptionProperties.getMetadata()) {
                // Only the first consumption metadata with this name is applied, because the
                // method returns right after copying it.
                if ("GroupPayloadsForB2Bi".equals(consumptionMetadata.getName())) {
                    MessageState parentMessageState = receivedMessage.getState("Parent");
                    if (parentMessageState != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Setting GroupPayloadsForB2Bi for all the children of message with CoreId: " + receivedMessage.getCoreId());
                        }
                        // The parent and each child receive the same value, so later steps can
                        // read it from any payload.
                        receivedMessage.setMetadata("GroupPayloadsForB2Bi", consumptionMetadata.getValue());
                        for (Message childMessage : ((ParentMessageState)parentMessageState).getChildren()) {
                            childMessage.setMetadata("GroupPayloadsForB2Bi", consumptionMetadata.getValue());
                        }
                        return;
                    }
                }
            }
        }
    }
    /**
     * This method is used to get correct exchange point for the specified message that is already
     * routed using one of the available routing methods.
     * <p>
     * For inbound pull responses, if the corresponding pull request has the metadata
     * AS4.ResponseProcessingExchangePoint, its value is used as friendly name of the desired
     * exchange point.
     * <p>
     * In any other case (eg. not a pulled response or without the AS4.ResponseProcessingExchangePoint
     * metadata set), the consumption exchange point of the message is used.
     *
     * @param receivedMessage Message
     * @return ExchangePoint
     * @throws UnrecoverableReceiveException
     *
     */
    public static ExchangePoint getConsumptionExchangePoint(Message receivedMessage)
            throws UnrecoverableReceiveException {
        ExchangePoint exchangePoint;
        // Only user messages can be pulled responses; signals always use the message's own
        // consumption exchange point.
        if (AS4Util.isAS4UserMessage(receivedMessage)) {
            // isPullRequest accepts null, so a user message with no referenced message falls to
            // the final else branch.
            if (AS4Util.isPullRequest(receivedMessage.getRefToMessage())) {
                String referencedExchangePointFriendlyName = receivedMessage.getRefToMessage()
                        .getMetadata("AS4.ResponseProcessingExchangePoint");
                if (logger.isDebugEnabled()) {
                    logger.debug("Referenced processing Exchange point set to (friendly name): "
                            + referencedExchangePointFriendlyName);
                }
                // A named exchange point that cannot be found is fatal rather than falling back to
                // the default.
                if (referencedExchangePointFriendlyName != null) {
                    exchangePoint = ExchangePointManager.getInstance().
                            getExchangePointByFriendlyName(referencedExchangePointFriendlyName);
                    if (exchangePoint == null) {
                        String errorMessage = "No exchange point found for the specified " +
                                "friendly name: " + referencedExchangePointFriendlyName +
                                " on message with CoreId: " + receivedMessage.getCoreId();
                        logger.error(errorMessage);
                        throw new UnrecoverableReceiveException(errorMessage);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Referenced processing Exchange point found with OID: " +
                                exchangePoint.getObjectIdAsString());
                    }
                    // Records which exchange point was actually used, so later steps can see the
                    // override.
                    receivedMessage.setMetadata("AS4.ProcessedUsingExchangePoint",
                            exchangePoint.getFriendlyName());
                } else {
                    // Without the override the consumption exchange point is used; the debug line
                    // dereferences it, so a null exchange point would fail only when debug logging
                    // is on.
                    exchangePoint = receivedMessage.getConsumptionExchangePoint();
                    if (logger.isDebugEnabled()) {
                        logger.debug("AS4.ResponseProcessingExchangePoint not set ont the pull " +
                                "request. Using default settings from Exchange point: " +
                                exchangePoint.getFriendlyName());
                    }
                }
            } else {
                exchangePoint = receivedMessage.getConsumptionExchangePoint();
            }
        } else {
            exchangePoint = receivedMessage.getConsumptionExchangePoint();
        }
        return exchangePoint;
    }

    /**
     * This method is used to get the AS4 business protocol of the consumption exchange point of
     * the specified message, as returned by getConsumptionExchangePoint.
     *
     * @param receivedMessage Message
     * @return AS4BusinessProtocol
     * @throws UnrecoverableReceiveException
     *
     */
    public static AS4 getConsumptionBusinessProtocol(Message receivedMessage)
            throws UnrecoverableReceiveException {
        // Turns the result of getConsumptionExchangePoint into its AS4 protocol settings, failing
        // hard when either is missing or not AS4.
        ExchangePoint exchangePoint = getConsumptionExchangePoint(receivedMessage);

        // A null exchange point cannot be resolved to a protocol and aborts receiving.
        if (exchangePoint == null) {
            String errorMessage = "No exchange point found for processing message: " + receivedMessage.getCoreId();
            throw new UnrecoverableReceiveException(errorMessage);
        }

        BusinessProtocol businessProtocol = BusinessProtocol.getInstance(exchangePoint);

        // The message names the wrong type when one is present, otherwise the exchange point
        // lacking a protocol.
        if (businessProtocol == null || !"AS4".equals(businessProtocol.getType())) {
            String errorMessage = (businessProtocol != null)
                    ? "Invalid referenced business protocol type: " + businessProtocol.getType()
                    : "No business protocol found for exchange point: " + exchangePoint.getObjectIdAsString();

            errorMessage += " on message with CoreId: " + receivedMessage.getCoreId();

            logger.error(errorMessage);
            throw new UnrecoverableReceiveException(errorMessage);
        }

        return (AS4) businessProtocol;
    }

    /**
     * True for a signal message that refers to no message. User messages always give false.
     */
    public static boolean isUnReferencedMessage(AS4Message as4Message) {

        String refToMessageId = null;

        try {
            // A signal whose RefToMessageId cannot be read is treated the same as one without a
            // reference.
            if (as4Message.isUserMessage()) {
                return false;
            }
            refToMessageId = as4Message.getRefToMessageId();
        } catch (AS4Exception e) {
            // No refToMessageId is ok.
        }
        return StringUtil.isNullEmptyOrBlank(refToMessageId);
    }

    /**
     * The ebMS test service is recognised by exact Service and Action values on a user message,
     * and all three conditions must hold.
     */
    public static boolean isAS4TestMessage(Message message) {
        return isAS4UserMessage(message)
                && "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test".equals(message.getMetadata("Action"))
                && "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service".equals(message.getMetadata("Service"));
    }

    /**
     * A message counts as rerouted when the message it refers to is in the Rerouted state and it
     * is not a WS synchronous response.
     */
    public static boolean isReRoutedMessage(Message message) {
        Message refToMessage = message.getRefToMessage();
        String isWSSyncResponse = message.getMetadata("ws.IsSyncResponse");
        MessageState messageState = refToMessage != null ? refToMessage.getState("Rerouted") : null;
        return messageState != null && StringUtil.isNullEmptyOrBlank(isWSSyncResponse);
    }

    /**
     * Resolves and stores the message's binary collaboration; both a lookup failure and a null
     * result become BinaryCollaborationException, so callers never get a message without one from
     * here.
     */
    public static void buildBinaryCollaboration(Message message) throws ProtocolHandlerException {
        BinaryCollaboration binaryCollaboration;
        try {
            binaryCollaboration = CollaborationManager.getInstance().getBinaryCollaboration(message);
        } catch (CollaborationManagerException e) {
            throw new BinaryCollaborationException("No Binary Collaboration found for message: " + message.getCoreId()
                    + " reason: " + e.getMessage(), e);
        }

        if (binaryCollaboration == null) {
            throw new BinaryCollaborationException("No Binary Collaboration found for message: " + message.getCoreId());
        }
        // Later calls such as getBinaryCollaboration().getBusinessProtocol() rely on this being
        // set.
        message.setBinaryCollaboration(binaryCollaboration);
    }

    /**
     * Schedules the message straight into the protocol sender state.
     */
    public static void submitMessageToProtocolSender(Message message) {
        MessageHandlerJob job = new MessageHandlerJob(message);
        job.setNextState(new ProtocolSenderState());
        job.schedule();
    }

    /**
     * Unlike submitMessageToProtocolSender, the job is returned unscheduled and starts at action
     * tree execution; the caller must schedule it.
     */
    public static AS4MessageSendHandlerJob createPulledMessageToProtocolSender(Message message) {
        AS4MessageSendHandlerJob job = new AS4MessageSendHandlerJob(message);
        job.setNextState(new ExecuteActionTreeState());
        return job;
    }

    /**
     * Finds a fixed sender or receiver party id configured in the action tree for the message's
     * exchange point. The path is SenderReceiver, then the node keyed by the exchange point id,
     * then "sender" or "receiver"; any missing step gives null.
     */
    public static PartyId getFixedPartyId(Message receivedMessage, boolean forSender) {
        ExchangePoint exchangePoint = receivedMessage.getConsumptionExchangePoint();
        if (exchangePoint == null) {
            return null;
        }
        // Assumes an action tree exists; unlike shouldSign, there is no null check here.
        ActionNode actionRules = ActionManager.getInstance().getActionTree();
        ActionNode srNode = (ActionNode) actionRules.findFirstNode("SenderReceiver");
        if (srNode == null) {
            return null;
        }
        ActionNode theTransportNode = (ActionNode) srNode.findFirstNode(exchangePoint.getIdAsString());
        if (theTransportNode == null) {
            return null;
        }
        ActionNode theSenderOrReceiverNode = (ActionNode) theTransportNode
                .findFirstNode(forSender ? "sender" : "receiver");
        if (theSenderOrReceiverNode == null) {
            return null;
        }
        // A fixed party applies only when the node has no selection criteria and its first action
        // is an AddressMessageAction; rule-based addressing yields null.
        if (theSenderOrReceiverNode.getSelectionCriteria() == null && theSenderOrReceiverNode.getActionCount() > 0
                && theSenderOrReceiverNode.getAction(0) instanceof AddressMessageAction) {
            // getAction returns at least that first AddressMessageAction, so element 0 exists
            // here.
            Action[] actions = getAction(theSenderOrReceiverNode, "fixed");
            Action action = (actions != null) ? actions[0] : null;
            String partyId = (action == null) ? null
                    : forSender ? ((AddressMessageAction) action).getSenderPartyId()
                    : ((AddressMessageAction) action).getReceiverPartyId();
            // A configured but null party id gives null rather than an empty PartyId.
            return partyId == null ? null : new PartyId(partyId);
        }
        return null;
    }

    /**
     * Collects the node's AddressMessageAction entries in order when type is "fixed"; any other
     * type gives an empty array, and a null node gives an empty array too.
     */
    private static Action[] getAction(ActionNode theNode, String type) {
        // First do fixed addressing.
        ArrayList<Action> list = new ArrayList<>();
        if (theNode != null) {
            Action[] theActions = theNode.getActions();
            for (Action theAction : theActions) {
                if (type.equals("fixed")) {
                    if (theAction instanceof AddressMessageAction) {
                        list.add(theAction);
                    }
                }
            }
        }
        // Always returns an array, never null, so the null check in getFixedPartyId never fires.
        return list.toArray(new Action[list.size()]);
    }

    /**
     * A synchronous response is recognised by the Axis message type recorded on the message.
     */
    public static boolean isSynchronousResponseMessage(Message message) {
        return message != null && "response".equals(message.getMetadata("AxisMessageType"));
    }

    /**
     * Reads the back-end sync response setting from the AS4 protocol of the consumption exchange
     * point; a non-AS4 protocol fails on the cast.
     */
    public static boolean isSyncRespGenInBackend(Message message) {
        AS4 as4 = (AS4) BusinessProtocol.getInstance(message.getConsumptionExchangePoint());
        return as4.isSyncRespGenInBackend();
    }

    /**
     * Outbound messages are classified by their collaboration's protocol type, inbound ones by the
     * protocol of their consumption exchange point.
     */
    public static boolean isAS4Message(Message message) {
        if (message == null) {
            return false;
        }
        boolean isAS4Message;
        if (message.isDirectionOutbound()) {
            isAS4Message = "AS4".equals(message.getBinaryCollaboration().getBusinessProtocol().getType());
        } else {
            // An inbound message without exchange point or protocol is not AS4.
            BusinessProtocol bp = message.getConsumptionExchangePoint() != null ? BusinessProtocol.getInstance(message.getConsumptionExchangePoint())
                    : null;
            isAS4Message = bp != null && "AS4".equals(bp.getType());
        }
        return isAS4Message;

    }

    /**
     * True only for AS4 messages that are payload children of a parent.
     */
    public static boolean isAS4ChildMessage(Message message) {
        return isAS4Message(message) && message.isChild();
    }

    /**
     * Returns the parent's children, or an immutable empty list when the message is not a parent,
     * so callers must not add to the result.
     */
    public static List<Message> getPayloadMessages(Message messageToSend) {
        List<Message> children = Collections.emptyList();

        ParentMessageState state = (ParentMessageState) messageToSend.getState("Parent");

        if (state != null) {
            children = state.getChildren();
        }
        return children;
    }

    /**
     * Copies the metadata with the passed in name from one message to another.
     *
     * @param fromMsg      message to copy from.
     * @param toMsg        message to copy to.
     * @param metadataName name of metadata to copy.
     */
    private static void mapMetadata(Message fromMsg, Message toMsg, String metadataName) {
        // The value is copied as returned, with no presence check, so a missing value on fromMsg
        // is passed on as is.
        toMsg.setMetadata(metadataName, fromMsg.getMetadata(metadataName));
    }

    /**
     * Maps the metadata of the given inMessage to the metadata of rerouteMessage.
     *
     * @param inMessage       message
     * @param reRoutedMessage message
     * @param parentMessage   rerouted parent message, or null when mapping a parent
     * @return List of part property Metadata
     */
    private static List<Metadata> mapReroutedMessageMetadata(Message inMessage, Message reRoutedMessage,
                                                             Message parentMessage) {

        // Collects every part property of inMessage; the caller writes the collected list onto the
        // rerouted parent.
        List<Metadata> partProperties = new ArrayList<>();

        // Payload ids are copied for parent and child alike.
        mapMetadata(inMessage, reRoutedMessage, "PayloadMimeContentId");
        mapMetadata(inMessage, reRoutedMessage, "PayloadId");

        // A null parentMessage means the parent is being mapped, so the ebMS header values (roles,
        // service, action, conversation, agreement, PMode, payload count) are copied only then.
        if (parentMessage == null) {
            mapMetadata(inMessage, reRoutedMessage, "FromRole");
            mapMetadata(inMessage, reRoutedMessage, "ToRole");
            mapMetadata(inMessage, reRoutedMessage, "Service");
            mapMetadata(inMessage, reRoutedMessage, "ServiceType");
            mapMetadata(inMessage, reRoutedMessage, "Action");
            mapMetadata(inMessage, reRoutedMessage, "ConversationId");
            mapMetadata(inMessage, reRoutedMessage, "RefToMessageId");
            mapMetadata(inMessage, reRoutedMessage, "ebXML.AgreementRef");
            mapMetadata(inMessage, reRoutedMessage, "ebXML.AgreementRefType");
            mapMetadata(inMessage, reRoutedMessage, "ebXML.PModeId");
            mapMetadata(inMessage, reRoutedMessage, "PayloadCount");
        }
        // Copy the message property and payload metadata from original message to rerouted message.
        MetadataMap metadataMap = inMessage.getMetadataMap();
        for (Iterator metadataList = metadataMap.iterator(); metadataList.hasNext(); ) {
            Metadata metadata = (Metadata) metadataList.next();
            String metadataName = metadata.getName();

            // Message properties are copied for parent and child alike.
            if (metadataName.startsWith("ebXML.MessageProperty.")) { // take all message
                // properties always
                reRoutedMessage.setMetadata(metadata.getName(), metadata.getValue());
            }

            // Add metadata prefixed with 'ebXML.Payload.PartProperty' to payload messages
            if (metadataName.startsWith("ebXML.Payload.PartProperty")) {
                // Part properties are set directly only on children; for the parent they are
                // written later through mapPartPropertyToReroutedParent.
                if (parentMessage != null) {
                    reRoutedMessage.setMetadata(metadataName, metadata.getValue());
                }
                // Added for both cases, so the returned list holds the part properties whether or
                // not they were set here.
                partProperties.add(metadata);
            }
            // Add metadata prefixed with 'ebXML.Payload.Schema...' to payload messages
            if (metadataName.startsWith("ebXML.Payload.SchemaLocation")
                    && parentMessage != null) {
                reRoutedMessage.setMetadata(metadataName, metadata.getValue());
            }
            if (metadataName.startsWith("ebXML.Payload.SchemaNamespace")
                    && parentMessage != null) {
                reRoutedMessage.setMetadata(metadataName, metadata.getValue());
            }
            if (metadataName.startsWith("ebXML.Payload.SchemaVersion")
                    && parentMessage != null) {
                reRoutedMessage.setMetadata(metadataName, metadata.getValue());
            }
        }

        return partProperties;
    }

    /**
     * Writes each collected part property onto the rerouted parent in list order.
     */
    private static void mapPartPropertyToReroutedParent(Message parentMessage, List<Metadata> partProperties) {
        for (Metadata partProperty : partProperties) {
            parentMessage.setMetadata(partProperty.getName(), partProperty.getValue());
        }
    }

    /**
     * Builds a fresh unpackaged state for a rerouted child from the child's UnpackagedRequest
     * state, which must exist. Encryption and signature info are copied only when that state was
     * encrypted or signed.
     */
    private static UnpackagedMessageState buildReroutedUnpackagedState(Message message) {
        // The new state is created as a receipt or non-receipt to match the source message.
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(message.isReceipt());
        UnpackagedMessageState unpackagedState = (UnpackagedMessageState) message
                .getState("UnpackagedRequest");
        state.setMessagingProtocol(unpackagedState.getMessagingProtocol(),
                unpackagedState.getMessagingProtocolVersion());
        if (unpackagedState.isEncrypted()) {
            state.setEncryptionInfo(unpackagedState.getEncryptionCertificateId(),
                    unpackagedState.getEncryptionAlgorithm(), unpackagedState.getEncryptionStrength());
        }
        if (unpackagedState.isSigned()) {
            state.setSignatureInfo(unpackagedState.getSigningCertificateId(), unpackagedState.getDigestAlgorithm());
        }
        // MIC, compression and receipt settings are copied unconditionally.
        state.setContentMic(unpackagedState.getMicAlgorithm(), unpackagedState.getContentMic());
        state.setCompressionType(unpackagedState.getCompressionType());
        state.setReceiptRequested(unpackagedState.getReceiptRequested());
        state.setReceiptMicAlgorithm(unpackagedState.getReceiptMicAlgorithm());
        return state;
    }

    /**
     * Marks the original message rerouted and then delivered with a payload-delivered event; the
     * rerouted state is set first.
     */
    private static void setRerouted(Message message) throws IllegalStateTransitionException {
        message.setReroutedState();
        Message.setDeliveredState(message.getIdentity(), message.getCoreId(),
                EventType.Messaging_Message_PayloadDelivered, false);

    }

    /**
     * Creates multiple reroute messages of original messages added to parent reroute message.
     *
     * @param inMessage       received Parent Message.
     * @param reRoutedMessage Parent Outbound Message.
     */
    public static void createAS4ChildReroutedMessages(Message inMessage, Message reRoutedMessage) {
        // Collects the new outbound children; they become the rerouted parent's children only at
        // the end.
        LinkedList<Message> outChildMessages = new LinkedList<>();
        List<Message> originalChildMessages = AS4Util.getPayloadMessages(inMessage);

        // map parent properties
        List<Metadata> partProperties = AS4Util.mapReroutedMessageMetadata(inMessage, reRoutedMessage, null);

        // Without payload children, the parent only receives its own part properties and gets no
        // parent state.
        if (originalChildMessages.size() == 0) {
            mapPartPropertyToReroutedParent(reRoutedMessage, partProperties);
            return;
        }
        for (Message originalChildMessage : originalChildMessages) {
            try {
                // Each outbound child is derived from the rerouted parent and then given the
                // parent's sender and receiver routing and party ids.
                Message outChildMessage = reRoutedMessage.createFrom(false);
                outChildMessage.setReceiverRoutingId(reRoutedMessage.getReceiverRoutingId());
                outChildMessage.setReceiverPartyId(reRoutedMessage.getReceiverPartyId());
                outChildMessage.setSenderRoutingId(reRoutedMessage.getSenderRoutingId());
                outChildMessage.setSenderPartyId(reRoutedMessage.getSenderPartyId());
                // Type 1 is set as given on each new child.
                outChildMessage.setType(1);
                outChildMessage.setContentMimeType(originalChildMessage.getContentMimeType());
                outChildMessage.setConsumptionFilename(originalChildMessage.getConsumptionFilename());
                // Both file names come from the original's consumption file name so delivery keeps
                // the received name.
                outChildMessage.setProductionFilename(originalChildMessage.getConsumptionFilename());

                VirtualData payloadToReroute = originalChildMessage.getContent();
                // The original payload is reused, not copied, and its read position is reset to
                // the start before the new child reads it.
                payloadToReroute.setReadPosMarker(0L);
                outChildMessage.setContent(payloadToReroute);
                // The same payload is attached together with the rebuilt unpackaged state so the
                // child looks like a received, unpacked message.
                outChildMessage.setUnpackagedState(AS4Util.buildReroutedUnpackagedState(originalChildMessage),
                        payloadToReroute);

                // Set the new message to original message as rerouted state and add to rerouted list
                AS4Util.setRerouted(originalChildMessage);
                // Linking to the original lets isReRoutedMessage find the Rerouted state through
                // getRefToMessage.
                outChildMessage.setRefToMessage(originalChildMessage);
                outChildMessages.add(outChildMessage);
                // Mapping metadata from original to outbound message
                List<Metadata> childPartProperties = mapReroutedMessageMetadata(originalChildMessage, outChildMessage,
                        reRoutedMessage);
                // aggregate to parent message property
                partProperties.addAll(childPartProperties);
            } catch (IllegalStateTransitionException e) {
                // A failing child is logged and skipped; the other children are still rerouted.
                logger.error("AS4Util createAS4ChildReroutedMessages caught IllegalStateTransitionException: " + e.getMessage());
            } catch (IOException e) {
                logger.error("AS4Util createAS4ChildReroutedMessages caught IOException : " + e.getMessage());
            }
        }
        // The parent receives its own part properties followed by those of each child, in the
        // order collected.
        mapPartPropertyToReroutedParent(reRoutedMessage, partProperties);
        // Turns the rerouted message into a parent of the children built above.
        reRoutedMessage.setParentMessageState(outChildMessages);
    }

    /**
     * Follows wsse:Security, ds:Signature and ds:SignedInfo to the ds:Reference elements; null at
     * the first missing step.
     */
    public static Iterator getSignedReferences(OMElement header) {
        OMElement signedInfo = getSignedInfo(header);
        return (signedInfo != null) ? getDSigChildElements(signedInfo, "Reference") : null;
    }

    private static OMElement getSignedInfo(OMElement header) {
        OMElement signature = getSignature(header);
        return (signature != null) ? getDSigChildElement(signature, "SignedInfo") : null;
    }

    private static OMElement getSignature(OMElement header) {
        OMElement security = getSecurity(header);
        return (security != null) ? getDSigChildElement(security, "Signature") : null;
    }

    /**
     * Searches only the direct children of the given element, so the SOAP header itself must be
     * passed.
     */
    private static OMElement getSecurity(OMElement header) {
        return getWSSEChildElement(header, "Security");
    }

    /**
     * Processes the UsernameToken in the given MessageContext.
     */
    public static void processUsernameToken(MessageContext msgContext, Message message) throws AxisFault {

        try {

            // Skips the work when an earlier step has already recorded the user on the message.
            String userNameToken = message.getMetadata("WSUsernameTokenUser");
            if (!StringUtil.isNullEmptyOrBlank(userNameToken)) {
                return; // user already set on the message, nothing to process
            }

            // Switches Axiom to its DOM-backed model so the envelope can be handed to WS-Security
            // as a DOM Document.
            Axis2Util.useDOOM(true);
            Document soapDoc = Axis2Util.getDocumentFromSOAPEnvelope(msgContext.getEnvelope(), true);
            // Looks for the security header for the ebms actor under SOAP 1.2 first, then SOAP
            // 1.1.
            Element secHeader = WSSecurityUtil.getSecurityHeader(soapDoc, "ebms", SOAPConstants.SOAP12_CONSTANTS);
            if (secHeader == null) {
                secHeader = WSSecurityUtil.getSecurityHeader(soapDoc, "ebms", SOAPConstants.SOAP11_CONSTANTS);
            }
            if (secHeader != null) {
                // Check if we have a UsernameToken as the WSSecurity header
                for (Element utElement = XMLUtil.getFirstChildElement(secHeader); utElement != null;
                        utElement = XMLUtil.getNextSiblingElement(utElement)) {
                    // Every UsernameToken directly under the security header is processed, and the
                    // context property ends up holding the last one.
                    if ("UsernameToken".equals(utElement.getLocalName())) {
                        UsernameToken usernameToken = new UsernameToken(utElement);

                        // Save UsernameToken as a msg context property
                        msgContext.setProperty("UsernameToken", usernameToken);

                        // Get & Verify the password
                        String userName = usernameToken.getName();
                        String password = usernameToken.getPassword();
                        String passwordType = usernameToken.getPasswordType();

                        CallbackHandler handler = new PasswordCallbackHandler();
                        // For digest passwords the callback carries only the user name; otherwise
                        // it carries the user name, the received password and its type, and the
                        // handler works from that.
                        WSPasswordCallback pwCb = ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"
                                .equals(passwordType)) ?
                                new WSPasswordCallback(userName, 2) :
                                new WSPasswordCallback(userName, password, passwordType, 5);
                        WSPasswordCallback[] cb = {pwCb};
                        try {
                            handler.handle(cb);
                        } catch (Exception e) {
                            // Any handler failure becomes an AxisFault naming the user.
                            throw new AxisFault("Error in getting password for user " + userName
                                    + ". " + e.getMessage());
                        }
                    }
                }
            }
        } catch (WSSecurityException e) {
            // WSSecurityException thrown while reading the security header or token becomes an
            // AxisFault with the original exception as cause.
            throw new AxisFault("Unable to find UsernameToken", e);
        }
    }

    /**
     * Rejects the message and, when it is a parent, each child with the same event detail, so
     * payloads do not outlive a rejected parent.
     */
    public static void rejectMessage(Message messageToReject, String detail) {
        ExtendedEventContent eventDetail = new ExtendedEventContent("Error", detail);
        messageToReject.reject(EventType.Messaging_Message_MessageRejected, eventDetail, false);
        // A non-parent message has no state under "Parent" and only the message itself is
        // rejected.
        ParentMessageState state = (ParentMessageState) messageToReject.getState("Parent");
        if (state != null) {
            List children = state.getChildren();
            if (children != null) {
                for (Object aChildren : children) {
                    Message child = (Message) aChildren;
                    child.reject(EventType.Messaging_Message_MessageRejected, eventDetail, false);
                }
            }
        }
    }

    /**
     * Builds "code - short description - detail", using the error type's own description when none
     * is given; for example a description "bad header" gives the code and short text followed by "
     * - bad header".
     */
    public static String formatErrorMsg(ErrorType errorType, String description) {
        return errorType.getErrorCode() + " - " + errorType.getShortDescription() + " - "
                + (description != null ? description : errorType.getDescription());
    }

    /**
     * Marks a received message delivered unless its delivery protocol is MessageMetadata, in which
     * case it is left for that protocol.
     */
    public static void verifyProduction(Message receivedMessage) {
        try {
            buildBinaryCollaboration(receivedMessage);
            String deliveryProtocol = receivedMessage.getBinaryCollaboration().getBusinessProtocol().getType();
            // A missing collaboration or a failed state change makes the method return quietly
            // without reporting anything.
            if (deliveryProtocol != null && !deliveryProtocol.equals("MessageMetadata")) {
                Message.setDeliveredState(receivedMessage.getIdentity(), receivedMessage.getCoreId(),
                        EventType.Messaging_Message_PayloadDelivered, false);
            }
        } catch (ProtocolHandlerException | IllegalStateTransitionException e) {
            // do nothing
        }
    }

    /**
     * Resolves the registered AS4 Axis2 config file to its path; a file that is not registered is
     * reported as FileNotFoundException.
     */
    public static String getAs4AxisConfigFile() throws FileNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("AS4 Axis Config Filename: " + AS4_AXIS_CONFIG_FILE);
        }
        File file = FileRegistry.getInstance().getFile(AS4_AXIS_CONFIG_FILE);
        if (file == null) {
            throw new FileNotFoundException(
                    "AS4 Axis configuration file " + AS4_AXIS_CONFIG_FILE + " not found in the registry.");
        }

        return file.getPath();
    }
    /*
     Checks whether the message needs splitting. Only applies when SwA or MTOM is enabled on the
     current message context; the SplitMessage metadata, if set, takes precedence over the
     business protocol setting.
     */

    public static boolean needSplitting(Message message) {

        // Fragments are the output of splitting and are never split again.
        if (isFragment(message)) {
            return false;
        }

        // Splitting depends on the current Axis2 context; with no context on this thread the
        // message is never split.
        MessageContext msgContext = MessageContext.getCurrentMessageContext();

        if (msgContext != null) {
            Object swaProperty = msgContext.getProperty("enableSwA");
            Object mtomProperty = msgContext.getProperty("enableMTOM");

            // Only an explicit true for SwA or MTOM enables splitting; missing or other values
            // count as off.
            if (JavaUtils.isTrueExplicitly(swaProperty) || JavaUtils.isTrueExplicitly(mtomProperty)) {

                String splitMessageMetadata = message.getMetadata("SplitMessage");
                Boolean splitMessage;
                // The SplitMessage metadata, when present, decides; otherwise the protocol setting
                // does.
                if (StringUtil.isNullEmptyOrBlank(splitMessageMetadata)) {
                    splitMessage = ((AS4) message.getBinaryCollaboration().getBusinessProtocol()).shouldSplitMessage();
                    if (splitMessage) {
                        // Records the protocol's choice only when true, so
                        // isSplittingSourceMessage and setFragmentDeliveredState later see this
                        // message as a split source.
                        message.setMetadata("SplitMessage", "true");
                    }
                } else {
                    // parseBoolean is case-insensitive, so "TRUE" also enables splitting.
                    splitMessage = Boolean.parseBoolean(splitMessageMetadata);
                }

                // Marks an MTOM-only source, where MTOM is on and SwA is not.
                if (JavaUtils.isTrueExplicitly(mtomProperty) && !JavaUtils.isTrueExplicitly(swaProperty)) {
                    message.setMetadata("AS4.HasMtomSourceMessage", "true");
                }
                return splitMessage;
            }
        }
        return false;
    }

    /**
     * Returns "gzip" or null for fragment compression. SplitCompressionAlgorithm
     * "application/gzip" wins; otherwise any protocol split compression other than NONE gives
     * "gzip". A null message gives null.
     */
    public static String getSplittingCompressionAlgorithm(Message message) {
        String compressionAlgorithm = null;
        if (message != null) {
            compressionAlgorithm = message.getMetadata("SplitCompressionAlgorithm");
            // Any other metadata value, such as "none", is ignored and the protocol setting
            // decides.
            if (!StringUtil.isNullEmptyOrBlank(compressionAlgorithm)
                    && compressionAlgorithm.equals("application/gzip")) {
                compressionAlgorithm = "gzip";
            } else {
                compressionAlgorithm = null;
                CompressionType splitCompressionType = ((AS4) message.getBinaryCollaboration()
                        .getBusinessProtocol()).getSplitCompressionType();
                if (!CompressionType.NONE.equals(splitCompressionType)) {
                    compressionAlgorithm = "gzip";
                }
            }
        }
        return compressionAlgorithm;
    }

    /**
     * Returns the fragment size in bytes from FragmentSize, given in KB. For pulled messages the
     * value is read from the pull request.
     */
    public static long getFragmentSize(Message message) {
        // The fallback is the as4.fragmentSize system property, or 500 when that is not set.
        long defaultFragmentSize = SystemProperties.getValueAsLong("as4.fragmentSize", Long.parseLong("500"));
        try {

            String fragSize = AS4Util.isPullRequest(message.getRefToMessage()) ?
                    message.getRefToMessage().getMetadata("FragmentSize") :
                    message.getMetadata("FragmentSize");

            // Missing metadata makes parseLong throw NumberFormatException, which leads to the
            // default.
            long fragmentSize = Long.parseLong(fragSize);

            // For example "2048" gives 2048 × 1024 = 2097152 bytes, while "0" or a negative value
            // gives the default, 500 × 1024 = 512000 bytes.
            return (fragmentSize > 0 ? fragmentSize : defaultFragmentSize) * 1024L;
        } catch (NumberFormatException e) {
            // Non-numeric or missing values also use the default, scaled from KB to bytes the same
            // way.
            return defaultFragmentSize * 1024L;
        }
    }

    /**
     * Returns the fragment joining interval, read like getFragmentSize from the pull request for
     * pulled messages. Missing or non-numeric values fall back to
     * as4.joinExpirationCheck.interval, or 60.
     */
    public static long getJoiningInterval(Message message) {
        long joiningInterval;
        try {
            String joiningIntervalMetadata = AS4Util.isPullRequest(message.getRefToMessage()) ?
                    message.getRefToMessage().getMetadata("FragmentJoiningInterval") :
                    message.getMetadata("FragmentJoiningInterval");
            // Unlike getFragmentSize, zero and negative values are returned unchanged and no unit
            // conversion is applied.
            joiningInterval = Long.parseLong(joiningIntervalMetadata);
        } catch (NumberFormatException e) {
            joiningInterval = SystemProperties.getValueAsLong("as4.joinExpirationCheck.interval", Long.parseLong("60"));
        }
        return joiningInterval;
    }

    /**
     * A pull-triggered message carries the TriggeredPullProcessingState state.
     */
    public static boolean isTriggeredByPull(Message message) {
        return message.getState("TriggeredPullProcessingState") != null;
    }

    /**
     * Only the exact string "true" marks the last fragment.
     */
    public static boolean isLastFragment(Message message) {
        return "true".equals(message.getMetadata("LastFragment"));
    }

    /**
     * Pull requests share the same message type and are therefore excluded explicitly.
     */
    public static boolean isFragment(Message message) {
        return message.getType() == 4 && !isPullRequest(message);
    }

    /**
     * Exact "true" match, the same flag that needSplitting records.
     */
    public static boolean isSplittingSourceMessage(Message message) {
        return "true".equals(message.getMetadata("SplitMessage"));
    }

    /**
     * Closes the outbound fragment group of the specified message, if still open, and schedules a
     * job that processes the group according to the response received.
     *
     * @param message
     * @param responseMessage
     * @param positiveResponse
     * @throws IllegalStateTransitionException
     */
    public static void scheduleFragmentProcessor(Message message, Message responseMessage, boolean positiveResponse)
            throws IllegalStateTransitionException {

        // Get the group id involved
        String groupId = AS4Util.isFragment(message) ? message.getMetadata("GroupId")
                : message.getMetadata("MessageId");

        // Refresh the token to guarantee latest version of current group
        TokenManager.getInstance().getToken(groupId, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
        // The group is read after the token is taken, so the closed flag checked next reflects the
        // latest state.
        AS4OutboundGroup outboundGroup = AS4FragmentGroupManager.getOutboundGroup(groupId);

        // Create a new fragment processing job.
        if (outboundGroup == null || outboundGroup.isClosed()) {
            // A closed group has already been scheduled by an earlier response, so only the first
            // response triggers a processor job.
            return;
        }

        // Stores which message was acknowledged and which response did it, for the processor job
        // to use.
        outboundGroup.setAckedMessageCoreId(message.getCoreId());
        outboundGroup.setResponseMessageCoreId(responseMessage.getCoreId());
        // Closing the group here is what makes later calls for the same group return early.
        outboundGroup.setClosed(true);

        // The job receives the group and whether the response was positive, and runs after this
        // call returns.
        AS4FragmentProcessorJob job = new AS4FragmentProcessorJob(outboundGroup, positiveResponse);
        job.schedule();
    }

    /**
     * Sets the delivered state of the fragments of the group the specified message belongs to,
     * according to the received response. Pulled fragments waiting to be pulled are rejected on a
     * negative response.
     *
     * @param receivedResponse
     * @param message
     * @param positiveResponse
     * @throws IllegalStateTransitionException
     */
    public static void setFragmentDeliveredState(Message receivedResponse, Message message, boolean positiveResponse)
            throws IllegalStateTransitionException {
        // Either message being null ends the method without changes.
        if (receivedResponse == null || message == null) {
            return;
        }

        String groupId;
        Message sourceMsg;

        // For a fragment the group id is its GroupId and the source is the message it refers to;
        // for a split source it is the message itself, keyed by its own MessageId.
        if (AS4Util.isFragment(message)) {
            groupId = message.getMetadata("GroupId");
            // The source is reloaded by core id rather than taken from the reference.
            sourceMsg = Message.getInstanceCoreId(message.getRefToMessage().getCoreId());
        } else {
            // parseBoolean is case-insensitive here, while isSplittingSourceMessage needs the
            // exact "true".
            Boolean isFragmentSrc = Boolean.parseBoolean(message.getMetadata("SplitMessage"));
            if (!isFragmentSrc) {
                return;
            }
            // A message that is neither fragment nor split source returned above, so only split
            // sources reach this branch.
            sourceMsg = Message.getInstanceCoreId(message.getCoreId());
            groupId = message.getMetadata("MessageId");
        }

        // A source that cannot be loaded leaves every fragment untouched.
        if (sourceMsg == null) {
            return;
        }

        // Holds the group token while sibling states change, so concurrent responses for the same
        // group are serialised.
        TokenManager.getInstance().getToken(groupId, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

        // A negative response to a single fragment also marks the source message as delivered
        // negatively.
        if (isFragment(message) && !positiveResponse) {
            setDeliveredState(receivedResponse, sourceMsg, positiveResponse);
        }

        //Iterate over the fragments
        for (Message fragmentMsg : sourceMsg.getMessagesRefToThis()) {
            // get the fragment messages, except the fragment acked
            if (AS4Util.isFragment(fragmentMsg) && !fragmentMsg.getCoreId().equals(message.getCoreId())) {
                // Each sibling is refreshed so its state type is current before deciding.
                fragmentMsg.refresh();
                String currentStateType = fragmentMsg.getCurrentStateType();

                // Fragments still being pulled or packaged are skipped whatever the response.
                if ("TriggeredPullProcessingState".equals(currentStateType)
                        || "Packaged".equals(currentStateType)) {
                    // pulled fragments in these states are left as they are
                } else if ("PullWaitProcessingState".equals(currentStateType) && !positiveResponse) {
                    // In case where one of the pulled fragment received a negative acknowledgement, all the pulled fragment messages in
                    // 'waitPushDelay' status are rejected.
                    ErrorType otherError = ErrorType.OTHER;
                    // The reason names the group so a rejected fragment can be traced to the
                    // negative acknowledgement.
                    String rejectReason = AS4Util.formatErrorMsg(otherError,
                            "One of the pulled fragment message from the group " + groupId + " received negative acknowledgement.");

                    // get the token for the message
                    TokenManager.getInstance().getToken(fragmentMsg.getCoreId());
                    try {
                        // Each rejection runs under the fragment's own token, which the finally
                        // returns even when the rejection throws.
                        fragmentMsg.reject(EventType.Messaging_Message_MessageRejected,
                                new ExtendedEventContent("RejectedReason", rejectReason), true, false);
                    } finally {
                        // return the token
                        TokenManager.getInstance().returnToken(fragmentMsg.getCoreId());
                    }
                } else {   // Fragment, all other states
                    // Already delivered siblings are left unchanged, so a second response does not
                    // deliver them again.
                    if (!fragmentMsg.isDelivered()) {


                        // A positive error signal does not change fragments that were waiting for
                        // pull; all other undelivered fragments take the response's outcome.
                        if ((AS4Util.isErrorSignal(receivedResponse)) && positiveResponse
                                && fragmentMsg.wasWaitForPullMessage()) {
                            // nothing to do
                        } else {
                            setDeliveredState(receivedResponse, fragmentMsg, positiveResponse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the delivered state of the original message from a received response, first flagging
     * the response as duplicate when the original was already delivered.
     */
    public static void setDeliveredState(Message receivedMessage, Message originalMessage, boolean positiveResponse)
            throws IllegalStateTransitionException {
        // Split sources take the plain delivered path and are excluded from duplicate detection.
        boolean isSplitSourceMsg = "true".equals(originalMessage.getMetadata("SplitMessage"));

        // A duplicate needs a non-fragment, non-split original whose packaging state requested a
        // receipt and which is already delivered.
        if ((originalMessage.getCurrentPackagingState() != null) && !isSplitSourceMsg
                && !AS4Util.isFragment(originalMessage)
                && originalMessage.getCurrentPackagingState().isReceiptRequested()
                && originalMessage.isDelivered()) {
            // The duplicate is flagged and published as an event, but the delivered state below is
            // still set.
            logger.warn("Duplicate response received for message: " + originalMessage.getCoreId());
            receivedMessage.setDuplicate(true);
            Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
        }

        // A message not yet produced is marked produced and delivered in one step; otherwise only
        // delivered.
        if (originalMessage.getState("Produced") == null && !isSplitSourceMsg) {
            Message.setProducedAndDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(),
                    EventType.Messaging_Message_PayloadDelivered, receivedMessage, positiveResponse, true);
        } else {
            Message.setDeliveredState(originalMessage.getIdentity(), originalMessage.getCoreId(),
                    EventType.Messaging_Message_PayloadDelivered, receivedMessage, positiveResponse, true);
        }
    }

    /**
     * Rejects the inbound fragments of a group that are still waiting for processing, for example
     * when the joining interval runs out. The group token is held throughout and returned in the
     * outer finally.
     */
    public static void setFragmentRejectedState(AS4InboundGroup inboundGroup, ExtendedEventContent eventContent)
            throws IllegalStateTransitionException {

        if (inboundGroup == null) {
            return;
        }

        // Taking the group token first keeps other group processing out while fragments are
        // rejected.
        TokenManager.getInstance().getToken(inboundGroup.getGroupId());
        // Reject all the waiting processing fragments
        try {
            // Rejections are committed through the current entity manager, one transaction per
            // fragment.
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            // The third argument is passed as given together with the WaitingProcessing status to
            // select the fragments.
            List<SequenceMessage> fragmentMessages = AS4FragmentGroupManager.getSequenceMessages(inboundGroup,
                    "WaitingProcessing", 3);

            for (SequenceMessage sequenceMessage : fragmentMessages) {
                Message fragmentMsg = sequenceMessage.getMessage();
                // The cached copy is dropped and the fragment refreshed so the final-state check
                // sees the stored state.
                CacheManager.invalidateCachedObject(fragmentMsg, false);
                fragmentMsg.refresh();

                // The fragment's own token is taken before the check, so its state cannot change
                // between check and rejection.
                TokenManager.getInstance().getToken(fragmentMsg.getCoreId());
                // A fragment already in a final state is skipped, and its token is returned before
                // moving on.
                if (fragmentMsg.isFinalState()) {
                    TokenManager.getInstance().returnToken(fragmentMsg.getCoreId());
                    continue;
                }
                // Each rejection commits on its own, so one failing fragment does not undo earlier
                // rejections.
                dsm.getTransaction().begin();
                try {
                    fragmentMsg.reject(EventType.Messaging_Message_MessageRejected, eventContent);
                    dsm.getTransaction().commit();
                } finally {
                    // A transaction still active here means the rejection or commit threw, so it
                    // is rolled back before the token is returned.
                    if (dsm.getTransaction().isActive()) {
                        dsm.getTransaction().rollback();
                    }
                    TokenManager.getInstance().returnToken(fragmentMsg.getCoreId());
                }

            }
        } finally {
            // The group token is returned even when a rejection throws.
            TokenManager.getInstance().returnToken(inboundGroup.getGroupId());
        }
    }

    /**
     * True when an error code was recorded on a message that is not itself an error signal, for
     * example a user message that failed processing.
     */
    public static boolean hasAS4Error(Message message) {
        String signalType = message.getMetadata("ebXML.SignalType");
        String as4ErrorCode = message.getMetadata("ebXML.Error.Code");

        // Error signals carry a code by nature and are excluded.
        return (!StringUtil.isNullEmptyOrBlank(as4ErrorCode) && !"ebXML.Error".equals(signalType));
    }

    /**
     * Checks whether any frame of the throwable's own stack trace, in its toString form of class,
     * method and source position, contains the text; causes are not searched.
     */
    public static boolean checkStackForMatch(Throwable t, String toMatch) {

        // A null throwable or empty stack trace never matches.
        if (t == null || ArrayUtils.isEmpty(t.getStackTrace())) {
            return false;
        }
        // Null frames are skipped instead of failing.
        for (StackTraceElement element : t.getStackTrace()) {
            if (element != null && element.toString().contains(toMatch)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the rejection text for a group that did not complete in time, using the joining
     * interval for the message.
     */
    public static String getDescriptionForReceiveIntervalExceeded(Message msg, String groupId) {
        // For example an interval of 60 and group "g1" give "More time than 60 min(s) has passed
        // since the first fragment in group 'g1' was received but not all other fragments are
        // received."
        return String.format("More time than %d" +
                " min(s) has passed since the first fragment in group '" +
                "%s' was received but not all other fragments are received.", getJoiningInterval(msg), groupId);
    }
}
