package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.util.datatype.MalformedURIException;
import com.elronor.xml.util.datatype.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class AS4MessageValidator {

    /**
     * The property value is concatenated directly, so it must end with a path separator. For
     * example, "/opt/conf/" gives "/opt/conf/ebXML/schemas/ebms-header-3_0-200704.xsd".
     */
    private static final String DEFAULT_SCHEMA_FILE = System.getProperty("cyclone.confDir",
            "../conf/") + "ebXML/schemas/ebms-header-3_0-200704.xsd";

    private static final String SCHEMA_FILE_NAME = "ebms-header-3_0-200704.xsd";

    private static final String XML_XSD_SOURCE = "xml.xsd";

    private static final String SOAP_11_XSD_SOURCE = "soap-1_1.xsd";

    private static final String SOAP_12_XSD_SOURCE = "soap-1_2.xsd";

    private static Schema ebMSSchema;

    /**
     * Collects SAX problems without rethrowing, so validation runs to the end of the document.
     * Warnings count as failures too, and only the last message reported is kept.
     */
    private static class ValidationErrorHandler implements ErrorHandler {

        private boolean hasErrorOrWarning;

        private String errorDescription;

        /** @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException) */
        @Override
        public void error(SAXParseException e) throws SAXException {
            this.hasErrorOrWarning = true;
            this.errorDescription = e.getMessage();
        }

        /** @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException) */
        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            this.hasErrorOrWarning = true;
            this.errorDescription = e.getMessage();
        }

        /** @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException) */
        @Override
        public void warning(SAXParseException e) throws SAXException {
            this.hasErrorOrWarning = true;
            this.errorDescription = e.getMessage();
        }

        /**
         * Checks if there are any warnings or errors.
         * 
         * @return true/false
         */
        public boolean hasErrorOrWarning() {
            return this.hasErrorOrWarning;
        }

        public String getErrorDescription() {
            return this.errorDescription;
        }
    }

    /**
     * This method is to convert the OMElement that containing SOAP Header into a Stream.
     * 
     * @param header
     *            OMElement that containing SOAP Header
     * @return ByteArrayInputStream that contain header element.
     */
    private static ByteArrayInputStream getHeaderInputStream(OMElement header) throws XMLStreamException {
        // The element is built fully before it is serialized, so the whole subtree has been read
        // when its bytes are copied into memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        header.build();
        header.serialize(baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * This method retrieves schema from local cache.
     * 
     * @param fileNameStr
     *            fully qualified path of schema
     * @return Source streamSource
     */
    private static Source getSourceFromLocalCacheFor(String fileNameStr)
            throws FileNotFoundException {
        File file = new File(fileNameStr);
        InputStream input = new FileInputStream(file);
        Source streamSource = new StreamSource(input);
        // The system id gives the source a base location, so relative references inside the schema
        // resolve against the file's own directory.
        streamSource.setSystemId(fileNameStr);

        return streamSource;
    }

    private static void closeSources(Source[] sources) {
        for (Source source : sources) {
            IoUtil.close(((StreamSource) source).getInputStream());
        }
    }

    /**
     * Gets path for the required schema files like ebsm-header-scheme, xml-xsd, soap-1_1-xsd, and
     * soap-1_2-xsd and adds them to vector.
     * 
     * @return array of Sources
     * @throws FileNotFoundException
     */
    private static Source[] getSchemaSources() throws FileNotFoundException {

        // The three supporting schemas are expected in the same directory as the ebMS header
        // schema that this lookup returns.
        File schemaFile = FileRegistry.getInstance().getFile(SCHEMA_FILE_NAME, DEFAULT_SCHEMA_FILE);

        String schemaPath = schemaFile.getParentFile().getAbsolutePath();

        Vector<Source> schemas = new Vector<Source>();
        // The supporting schemas are listed before the ebMS header schema. A missing file throws
        // FileNotFoundException before any schema is compiled.
        try {
            schemas.add(getSourceFromLocalCacheFor(schemaPath + File.separator + XML_XSD_SOURCE));
            schemas.add(getSourceFromLocalCacheFor(schemaPath + File.separator + SOAP_11_XSD_SOURCE));
            schemas.add(getSourceFromLocalCacheFor(schemaPath + File.separator + SOAP_12_XSD_SOURCE));
            schemas.add(getSourceFromLocalCacheFor(schemaFile.getAbsolutePath()));
        } catch (FileNotFoundException e) {
            closeSources(schemas.toArray(new Source[schemas.size()]));
            throw e;
        }

        Source sources[] = new Source[schemas.size()];
        return schemas.toArray(sources);
    }

    /**
     * Gets SchemaValidator instance.
     * 
     * @return Validator schemaValidator
     * @throws SAXException
     * @throws FileNotFoundException
     */
    private static Validator getSchemaValidator() throws SAXException, FileNotFoundException {

        Validator schemaValidator;
        // The schema is compiled on the first call and reused. If compilation throws, the field
        // stays null and the next call tries again.
        if (null == ebMSSchema) {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Source[] sources = getSchemaSources();
            try {
                ebMSSchema = schemaFactory.newSchema(sources);
            } finally {
                closeSources(sources);
            }
        }
        // Each call gets its own Validator, because the caller sets a per-call error handler on
        // it.
        schemaValidator = ebMSSchema.newValidator();

        return schemaValidator;
    }

    /**
     * Validates whether the href attribute has a valid reference to payload.
     * 
     * @param msgContext
     *            The message context
     * @param contentId
     *            The reference Value
     * @param message
     *            The message being validated
     * @throws AS4Exception
     */
    private static void validateHref(MessageContext msgContext, String contentId, Message message)
            throws AS4Exception {
        // A null or blank href passes without checks. "#x" is looked up in the SOAP body, "cid:x"
        // among the attachments, and anything else is rejected. The prefixes are case-sensitive.
        if (!StringUtil.isNullEmptyOrBlank(contentId)) {
            if (contentId.startsWith("#")) {
                validateReferenceInBody(msgContext, message, contentId);
            } else if (contentId.startsWith("cid:")) {
                validateAttachments(msgContext, message, contentId);
            } else {
                // This could potentially be a external HTTP reference
                try {
                    // The URI is parsed only to choose the error type. A well-formed URI still
                    // fails, as FEATURE_NOT_SUPPORTED, and a malformed one fails as
                    // VALUE_INCONSISTENT.
                    new URI(contentId);
                    throw new AS4Exception(
                            message,
                            ErrorType.FEATURE_NOT_SUPPORTED,
                            "External payloads are not supported. Unable to resolve payload referenced by PartInfo/@href: "
                                    + contentId,
                            "//SOAPHeader/eb:Messaging/UserMessage/PayloadInfo/PartInfo/@href");
                } catch (MalformedURIException e) {
                    throw new AS4Exception(message, ErrorType.VALUE_INCONSISTENT,
                            "PartInfo/@href does not represent a valid URI.",
                            "//SOAPHeader/eb:Messaging/UserMessage/PayloadInfo/PartInfo/@href");
                }
            }
        }
    }

    /**
     * Validates whether the reference(href with prefix #) can be resolved to a payload in soap body
     * or not.
     * 
     * @param msgContext
     *            The message context
     * @param message
     *            The message being validated
     * @param contentId
     *            The reference Value
     * @throws AS4Exception
     *            if reference cannot be resolved
     */
    private static void validateReferenceInBody(MessageContext msgContext, Message message,
            String contentId) throws AS4Exception {
        SOAPBody body = msgContext.getEnvelope().getBody();
        // The leading "#" is dropped, so "#payload-1" looks up id "payload-1".
        OMElement payloadElement = AS4Util.getElementWithId(body, contentId.substring(1));
        if (null == payloadElement) {
            throw new AS4Exception(message, ErrorType.EXTERNAL_PAYLOAD_ERROR,
                    "SOAP Body does not contain payload element with id : "
                            + contentId.substring(1),
                    "//SOAPHeader/eb:Messaging/UserMessage/PayloadInfo/PartInfo/@href");
        }
    }

    /**
     * Whether an attachment is there and its stream reports at least one available byte.
     */
    static boolean hasData(DataHandler handler) throws IOException {
        InputStream in = handler == null ? null : handler.getInputStream();
        try {
            return in != null && in.available() > 0;
        } finally {
            IoUtil.close(in);
        }
    }

    /**
     * Validates whether the reference(href with prefix "cid:") can be resolved to an attachment.
     * 
     * @param msgContext
     *            The message context
     * @param message
     *            The message being validated
     * @param contentId
     *            The reference Value
     * @throws AS4Exception
     *            if reference cannot be resolved
     */
    private static void validateAttachments(MessageContext msgContext, Message message,
            String contentId) throws AS4Exception {
        try {
            // The "cid:" prefix is dropped, so "cid:att1" looks up attachment "att1".
            // An attachment whose stream reports nothing available is treated the same as a
            // missing one.
            if (!hasData(msgContext.getAttachment(contentId.substring(4)))) {
                throw new AS4Exception(message, ErrorType.EXTERNAL_PAYLOAD_ERROR,
                        "Unable to resolve reference to SOAP attachment with content Id:"
                                + contentId.substring(4),
                        "//SOAPHeader/eb:Messaging/UserMessage/PayloadInfo/PartInfo/@href");
            }
        } catch (IOException e) {
            throw new AS4Exception(message, ErrorType.EXTERNAL_PAYLOAD_ERROR, e.getMessage(),
                    "//SOAPHeader/eb:Messaging/UserMessage/PayloadInfo/PartInfo/@href");
        }
    }

    /**
     * Validate a child element of an element. This method also validates that no more than 1
     * element of the same QName is in the parent element.
     * 
     * @param receivedMessage
     *            the messsage that is being validated
     * @param parentElement
     *            Parent of the child element
     * @param childElementName
     *            name of the element that needs to be validated
     * @param required
     *            is the element required?
     * @param validateContent
     *            should the content be validated. Validating content will throw an exception if the
     *            elements value is null or blank.
     * @throws AS4Exception
     */
    @SuppressWarnings("unchecked")
    private static void validateChildElement(Message receivedMessage, OMElement parentElement,
            String childElementName, boolean required, boolean validateContent)
            throws AS4Exception {
        Iterator childElements = parentElement.getChildrenWithName(AS4Util
                .createEBMS30QName(childElementName));
        OMElement childElement = null;
        // A missing element that is not required returns here without any content check.
        if (childElements == null || !childElements.hasNext()) {
            if (required) {
                throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                        "Missing element(" + childElementName + ")", "//SOAPHeader/"
                                + AS4Message.prepareXPath(parentElement));
            }
        } else {
            childElement = (OMElement) childElements.next();
            // A second element with the same name fails, even when the first one was valid.
            if (childElements.hasNext()) {
                throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                        "Multiple elements(" + childElementName + ")", "//SOAPHeader/"
                                + AS4Message.prepareXPath(parentElement));
            }
        }

        // Content is checked only when exactly one element was found.
        if (validateContent && childElement != null) {
            // A value made only of whitespace counts as invalid.
            if (StringUtil.isNullEmptyOrBlank(childElement.getText())) {
                throw new AS4Exception(receivedMessage, ErrorType.VALUE_INCONSISTENT,
                        "The value of element(" + childElementName + ") is not valid",
                        "//SOAPHeader" + AS4Message.prepareXPath(childElement));
            }
        }
    }

    /**
     * Validates whether the timestamp element has a valid value or not.
     * 
     * @param receivedMessage
     *            received message
     * @param messageInfo
     *            The MessageInfo element containing the TimeStamp
     * @throws AS4Exception
     */
    private static void validateTimestampElement(Message receivedMessage, OMElement messageInfo)
            throws AS4Exception {
        OMElement timeStampElement = messageInfo.getFirstChildWithName(AS4Util
                .createEBMS30QName("Timestamp"));
        if (timeStampElement != null) {
            String timeStamp = timeStampElement.getText();
            try {
                // Only the lexical xsd:dateTime form is checked. The value is not compared to the
                // current time. A missing Timestamp is skipped here because validateMessageInfo
                // already requires it.
                DatatypeConverter.parseDateTime(timeStamp);
            } catch (IllegalArgumentException e) {
                throw new AS4Exception(receivedMessage, ErrorType.VALUE_INCONSISTENT,
                        "The value of MessageInfo/Timestamp element(" + timeStamp + ") is not valid",
                        "//SOAPHeader" + AS4Message.prepareXPath(timeStampElement));
            }
        }
    }

    /**
     * Validates that the RefToMessageId is in fact a valid message id, otherwise we get an
     * exception
     * 
     * @param receivedMessage
     *            Received Message
     * @param as4Message
     *            The AS4 message
     * @param messageInfo
     *            The MessageInfo element containing the RefToMessageId
     * @throws AS4Exception
     */
    private static void validateRefToMessageElement(Message receivedMessage, AS4Message as4Message,
            OMElement messageInfo) throws AS4Exception {
        // The referenced message is looked up only for user messages. Signal messages skip this
        // check.
        if (as4Message != null && as4Message.isUserMessage()) {
            OMElement refToMsgIdElement = messageInfo.getFirstChildWithName(AS4Util
                    .createEBMS30QName("RefToMessageId"));
            if (refToMsgIdElement != null) {
                String refMessageId = AS4Util.getNotEmptyElementText(receivedMessage,
                        refToMsgIdElement);

                if (!StringUtil.isNullEmptyOrBlank(refMessageId)) {
                    Message originalMessage = AS4Util.getOriginalMessageByRefToMessageId(
                            refMessageId, true);
                    // A reference that does not resolve to a stored message is reported as OTHER.
                    if (originalMessage == null) {
                        throw new AS4Exception(receivedMessage, ErrorType.OTHER,
                                "Referenced message(" + refMessageId
                                        + ") is either in rejected state or does not exists.",
                                "//SOAPHeader" + AS4Message.prepareXPath(refToMsgIdElement));
                    }
                }
            }
        }
    }

    /**
     * Validate the SOAP Header
     * 
     * @param receivedMessage
     *            The message being validated
     * @param envelope
     *            The SOAPEnvelope of the message
     * @param header
     *            The SOAPHeader of the message
     * @throws Exception
     *             is thrown on any errors
     */
    public static void validateSOAPHeader(Message receivedMessage, SOAPEnvelope envelope,
            SOAPHeader header) throws Exception {
        // This message could be a SOAP fault, skip the header validation
        if (envelope.getBody().hasFault()) {
            // A fault body skips all header checks, including the SOAP version check.
            return;
        }

        // Only SOAP 1.2 envelopes are accepted.
        if (envelope.getVersion() instanceof SOAP12Version) {
            OMElement messaging = AS4Util.getAS4ChildElement(header, "Messaging");
            OMElement messageFragment = AS4Util.getMFElement(header, "MessageFragment");
            // Either header may be absent. validateMustUnderstand returns on null, so only headers
            // that are present need mustUnderstand.
            validateMustUnderstand(receivedMessage, messaging);
            validateMustUnderstand(receivedMessage, messageFragment);
        } else {
            throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                    "Unable to process unsupported SOAP version 1.1 envelope.", "/SOAPEnvelope");
        }
    }

    /**
     * Validate the Message Fragment Header
     * 
     * @param receivedMessage
     * @param header
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static void validateMessageFragmentHeader(Message receivedMessage, SOAPHeader header)
            throws Exception {

        // If no MessageFragment element found.
        OMElement messageFragment = AS4Util.getMFElement(header, "MessageFragment");
        // Without a MessageFragment header there is nothing to check.
        if (messageFragment == null) {
            return;
        }
        /*
         * Check for any SOAP 1.1 attributes as they are not allowed in SOAP 1.2.
         */
        Iterator attributeItr = messageFragment.getAllAttributes();
        while (attributeItr.hasNext()) {
            OMAttribute attribute = (OMAttribute) attributeItr.next();
            OMNamespace attributeNS = attribute.getNamespace();
            if (attributeNS != null) {
                String nsURI = attributeNS.getNamespaceURI();
                // Any attribute in the SOAP 1.1 envelope namespace is rejected, whatever its local
                // name.
                if (nsURI != null && nsURI.equals("http://schemas.xmlsoap.org/soap/envelope/")) {
                    throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                            "Attributes with SOAP 1.1 are not allowed in MessageFragment element",
                            "//SOAPHeader/mf:MessageFragment/");
                }
            }
        }

        /*
         * Along with a MessageFragment header, the Messaging header must not contain a pull
         * request signal and must contain exactly one copy of the UserMessage element.
         */
        OMElement messaging = AS4Util.getAS4ChildElement(header, "Messaging");
        if (messaging != null) {
            OMElement signalMessage = AS4Util.getAS4ChildElement(messaging, "SignalMessage");
            OMElement pullRequestElement = AS4Util.getAS4ChildElement(signalMessage, "PullRequest");
            if (pullRequestElement != null) {
                throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                        "PullRequest signals must not be combined with MessageFragment", "//SOAPHeader");
            }

            Iterator childElements = messaging.getChildrenWithName(AS4Util
                    .createEBMS30QName("UserMessage"));
            // When MessageFragment is present, Messaging must hold exactly one UserMessage. Zero
            // or two or more fail.
            if (childElements == null || !childElements.hasNext()) {
                throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                        "Messaging header is present but does not contain any copy of UserMessage",
                        "//SOAPHeader/eb:Messaging");
            } else {
                // The first UserMessage is skipped so that the check below can detect a second
                // one.
                childElements.next();
                if (childElements.hasNext()) {
                    throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                            "Messaging header contains multiple copy of UserMessage",
                            "//SOAPHeader/eb:Messaging");
                }
            }
        }
    }

    /**
     * validates the mustUnderstand qualified attribute
     * 
     * @param receivedMessage
     *            The message being validated
     * @param headerElement
     *            The header element within the SOAP header
     * @throws AS4Exception
     *             exception thrown in case of an invalid header
     */
    private static void validateMustUnderstand(Message receivedMessage, OMElement headerElement)
            throws Exception {
        if (headerElement == null) {
            return;
        }
        // This only selects which XPath is reported in the error.
        boolean isMessagingHeader = "Messaging".equals(headerElement.getLocalName());

        String mustUnderstand = headerElement.getAttributeValue(AS4Util
                .createSOAP12QName("mustUnderstand"));
        // A missing or blank attribute is rejected before any parsing.
        if (StringUtil.isNullEmptyOrBlank(mustUnderstand)) {
            /*
             * By setting the mustUnderstand attribute to "true" a SOAP node or application requires
             * to understand or process the content of the SOAP Header block in accordance to the
             * specification. If it cannot do so, it must not process the message.
             */
            throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                    "Unable to identify the semantics of " + headerElement.getLocalName()
                            + " element as " + "mustUnderstand attribute is missing",
                    isMessagingHeader ? "//SOAPHeader/eb:Messaging/"
                            : "//SOAPHeader/mf:MessageFragment/");

        }

        try {
            // Accepted values are exactly those that parse to the int 1, or the literal "true".
            // For example "1" and "01" pass, "0" fails, "true" passes, and "false" or "TRUE" fail.
            // The AS4Exception thrown inside this try is not a NumberFormatException, so the catch
            // below never swallows it.
            int num = Integer.parseInt(mustUnderstand);
            if (num != 1) {
                throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                        "Unable to identify the semantics of " + headerElement.getLocalName()
                                + " element as indicated by mustUnderstand attribute (\""
                                + mustUnderstand + "\")",
                        isMessagingHeader ? "//SOAPHeader/eb:Messaging/"
                                : "//SOAPHeader/mf:MessageFragment/");
            }
        } catch (NumberFormatException numFormatEx) {
            if (!mustUnderstand.equals("true")) {
                throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                        "Unable to identify the semantics of " + headerElement.getLocalName()
                                + " element as indicated by mustUnderstand attribute (\""
                                + mustUnderstand + "\")",
                        isMessagingHeader ? "//SOAPHeader/eb:Messaging/"
                                : "//SOAPHeader/mf:MessageFragment/");
            }
        }
    }

    /**
     * Validates the Messaging header of a AS4 message against its schema
     * 
     * @param receivedMessage
     *            AS4 message
     * @param header
     *            The SOAPHeader of the message
     * @throws Exception
     */
    public static void validateSchema(Message receivedMessage, SOAPHeader header)
            throws Exception {
        // Schema validation requires a Messaging element. Its absence is reported as
        // INVALID_HEADER.
        OMElement messagingElement = AS4Util.getAS4ChildElement(header, "Messaging");
        if (messagingElement == null) {
            throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                    "SOAPHeader does not contain Messaging element", "//SOAPHeader/");
        }
        Validator validator = getSchemaValidator();

        // A fresh handler for every call keeps errors from earlier messages out of this result.
        ValidationErrorHandler handler = new ValidationErrorHandler();
        validator.setErrorHandler(handler);
        // Only the Messaging element is serialized and validated, not the rest of the SOAP header.
        validator.validate(new SAXSource(new InputSource(getHeaderInputStream(messagingElement))));
        // Any warning fails the message as well, and the description is the last problem reported,
        // not the first.
        if (handler.hasErrorOrWarning()) {
            throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
                    handler.getErrorDescription(), "//SOAPHeader/eb:Messaging/");
        }
    }

    /**
     * Validate the MessageInfo element
     * 
     * @param receivedMessage
     * @param as4Message
     * @throws Exception
     */
    public static void validateMessageInfo(Message receivedMessage, AS4Message as4Message)
            throws Exception {
        // MessageInfo element must be present in the message
        validateChildElement(receivedMessage, as4Message.getMessageElement(),
                "MessageInfo", true, false);

        // Validate Timestamp, MessageId and RefToMessageId elements
        OMElement messageInfo = as4Message.getMessageInfoElement();
        // Timestamp and MessageId must appear exactly once with non-blank text. RefToMessageId is
        // optional, but when present it must appear once and be non-blank.
        validateChildElement(receivedMessage, messageInfo, "Timestamp", true, true);
        validateChildElement(receivedMessage, messageInfo, "MessageId", true, true);
        validateChildElement(receivedMessage, messageInfo, "RefToMessageId", false,
                true);

        // Validate the timestamp and RefToMessageId value.
        validateTimestampElement(receivedMessage, messageInfo);
        // This runs after the presence checks, so it sees at most one RefToMessageId.
        validateRefToMessageElement(receivedMessage, as4Message, messageInfo);
    }

    /**
     * Validate whether an element represents a valid URI. The check is only done when no type
     * is given for the element.
     * 
     * @param message
     *            The message being validated
     * @param element
     *            The element whose content will be used to check for a valid uri
     * @param type
     *            The type of the element
     * @param errorTypeToReport
     *            The ErrorType to report in case of an exception
     * @throws AS4Exception
     *             is thrown in case the content is not a valid URI
     */
    public static void validateURI(Message message, OMElement element, String type,
            ErrorType errorTypeToReport) throws AS4Exception {
        // A URI is required only when no type is given. Typed values are not checked here.
        if (!StringUtil.isNullEmptyOrBlank(type)) {
            return;
        }

        try {
            new URI(AS4Util.getNotEmptyElementText(message, element));
        } catch (com.elronor.xml.util.datatype.MalformedURIException e) {
            throw new AS4Exception(message, errorTypeToReport, element.getLocalName()
                    + " does not represent a valid URI. " + e.getMessage(),
                    "//SOAPHeader/" + UserMessage.prepareXPath(element));
        }
    }

    /**
     * Validates whether the PartyIds belong to the same TP and if the roles are unique
     * 
     * @param message
     *            The message being validated
     * @param partyInfo
     *            The partyInfo object of the message
     * @throws AS4Exception
     *             is thrown in case of missing or invalid elements
     */
    private static void validatePartyIds(Message message, PartyInfo partyInfo) throws AS4Exception {
        Iterator partyIdElements = partyInfo.getPartyIdElements();
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        String partyName = null;

        Set<String> partyTypes = new HashSet<String>();
        Set<String> partyIds = new HashSet<String>();
        while (partyIdElements.hasNext()) {
            OMElement partyIdElement = (OMElement) partyIdElements.next();
            OMAttribute typeAttribute = partyIdElement.getAttribute(AS4Util
                    .createNoNamespaceQName("type"));
            String typeAttributeValue = AS4Util.getNotEmptyAttributeValue(message, partyIdElement,
                    typeAttribute);

            /*
             * The party identifier type must be unique within the containing PartyInfo element.
             */
            if (partyTypes.contains(typeAttributeValue)) {
                throw new AS4Exception(message, ErrorType.OTHER,
                        "Party type is not unique in the list of PartyId elements. ",
                        "//SOAPHeader/" + UserMessage.prepareXPath(partyInfo.getPartyInfoElement()));
            } else {
                // A blank or null type is never added to the set, so several untyped PartyId
                // elements never collide on type here.
                if (!StringUtil.isNullEmptyOrBlank(typeAttributeValue)) {
                    partyTypes.add(typeAttributeValue);
                }
            }

            try {
                String partyId = AS4Util.getNotEmptyElementText(message, partyIdElement);

                /*
                 * Duplicate elements in the list of party identifiers are not allowed.
                 */
                if (partyIds.contains(typeAttributeValue + partyId)) {
                    throw new AS4Exception(message, ErrorType.INVALID_HEADER,
                            "Multiple occurrences of PartyId element(" + partyId
                                    + ") with same identifier. ",
                            "//SOAPHeader/" + UserMessage.prepareXPath(partyInfo.getPartyInfoElement()));
                } else {
                    // The key is the type text followed by the id text. For example, type "urn:x"
                    // and id "123" give "urn:x123". A repeat of the same pair is rejected.
                    partyIds.add(typeAttributeValue + partyId);
                }

                // A routing id that resolves to no party is skipped, and a PartyManagerException
                // is swallowed below. Either way the id neither passes nor fails the same-partner
                // check.
                Party party = partyManager.getPartyByRoutingId(partyId);

                if (party != null) {
                    /*
                     * The party name is used to confirm that all parties identified by the
                     * PartyId elements are the same.
                     */
                    if (partyName != null) {
                        // Every PartyId that resolves must map to the same party name as the first
                        // one that resolved.
                        if (!partyName.equals(party.getPartyName())) {
                            throw new AS4Exception(message, ErrorType.OTHER,
                                    "PartyIds does not correspond to same trading partner. ",
                                    "//SOAPHeader/"
                                            + UserMessage.prepareXPath(partyInfo.getPartyInfoElement()));
                        }
                    }
                    partyName = party.getPartyName();
                }
            } catch (PartyManagerException e) {
                // If the party lookup fails, we cannot say that this is a validation error.
            }

            // Each PartyId must be a URI when it has no type.
            validateURI(message, partyIdElement, typeAttributeValue,
                    ErrorType.VALUE_INCONSISTENT);
        }

        // At least one PartyId must resolve to a known party. An empty PartyId list also ends up
        // here and fails.
        if (partyName == null) {
            throw new AS4Exception(message, ErrorType.OTHER,
                    "Unable to identify trading partner specified by the PartyId element(s).",
                    "//SOAPHeader/" + UserMessage.prepareXPath(partyInfo.getPartyInfoElement()));
        }
        // Role is checked after the PartyIds and must appear once with non-blank text.
        validateChildElement(message, partyInfo.getPartyInfoElement(), "Role", true, true);
    }

    /**
     * Validates the message partition channel of a received UserMessage against the one of the
     * pull message
     * 
     * @param message
     *            The message being validated
     * @param userMessage
     *            The UserMessage object of the message
     * @param pullMessage
     *            The pull message the UserMessage was received for
     * @throws AS4Exception
     *             is thrown in case of an unexpected mpc
     */
    public static void validateMpc(Message message, UserMessage userMessage, Message pullMessage)
            throws AS4Exception {

        String pullMpc = pullMessage.getMetadata("ebXML.MessagePartitionChannel");
        String userMessageMpc = userMessage.getMpc();

        String errorString = null;

        // Outcomes by case. Both blank passes. Pull blank with user set passes only for the
        // default MPC string. Pull set with user blank fails. Both set and different fails. The
        // comparison is exact and case-sensitive.
        if (StringUtil.isNullEmptyOrBlank(pullMpc) && (!StringUtil.isNullEmptyOrBlank(userMessageMpc))) {
            // I can't do anything with an mpc that I don't know about but if it is set to the
            // default I can let it through
            if (!"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC".equals(userMessageMpc)) {
                errorString = "Unexpected message partition channel(mpc) in received UserMessage";
            }
        } else if (!StringUtil.isNullEmptyOrBlank(pullMpc) && (StringUtil.isNullEmptyOrBlank(userMessageMpc))) {
            // I can't accept a message in the wrong mpc
            errorString = "No message partition channel(mpc) defined in received UserMessage, expecting " + pullMpc;
        } else if (pullMpc != null && userMessageMpc != null && !pullMpc.equals(userMessageMpc)) {
            // I can't accept a message in the wrong mpc
            errorString = "Unknown message partition channel(mpc) in received UserMessage, expecting " + pullMpc;
        }

        if (errorString != null) {
            throw new AS4Exception(message, ErrorType.VALUE_INCONSISTENT, errorString,
                    "//SOAPHeader/eb:Messaging/eb:UserMessage");
        }
    }

    /**
     * Validates the PartyInfo appropriately
     * 
     * @param message
     *            The message being validated
     * @param userMessage
     *            The UserMessage object of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid PartyInfo element
     */
    public static void validatePartyIds(Message message, UserMessage userMessage)
            throws AS4Exception {

        // Validate that we have a From, To element within a PartyInfo element
        validateChildElement(message, userMessage.getMessageElement(), "PartyInfo", true, false);
        OMElement partyInfoElement = AS4Util.getAS4ChildElement(userMessage.getMessageElement(),
                "PartyInfo");
        // From and To must each appear exactly once. Their content is checked through the
        // PartyInfo objects below.
        validateChildElement(message, partyInfoElement, "From", true, false);
        validateChildElement(message, partyInfoElement, "To", true, false);

        // Go ahead and check that the partyId's belong to the same trading partner
        validatePartyIds(message, userMessage.getToPartyInfo());
        // To is checked before From, so a problem in To is reported first.
        validatePartyIds(message, userMessage.getFromPartyInfo());
    }

    /**
     * Validates the Service and Action appropriately
     * 
     * @param message
     *            The message being validated
     * @param serviceElement
     *            The Service element in the CollabotationInfo element of the message
     * @param actionElement
     *            The Action in the CollabotationInfo element of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid serviceElement or actionElement
     */
    public static void validateServiceAndAction(Message message, OMElement serviceElement,
            OMElement actionElement) throws AS4Exception {
        // When no type attribute is present, the service must be a valid URI
        OMAttribute typeAttribute = serviceElement.getAttribute(AS4Util
                .createNoNamespaceQName("type"));
        String typeAttributeValue = AS4Util.getNotEmptyAttributeValue(message, serviceElement,
                typeAttribute);
        // The Service text must be a URI only when the type attribute is absent or blank.
        validateURI(message, serviceElement, typeAttributeValue, ErrorType.VALUE_INCONSISTENT);

        // The test action requires exactly the test service string. Any other action accepts any
        // service.
        String service = AS4Util.getNotEmptyElementText(message, serviceElement);
        String action = AS4Util.getNotEmptyElementText(message, actionElement);

        /*
         * If the message is for testing purpose, the service must contain
         * http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service
         */
        if ("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test".equals(action)
                && !"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service".equals(service)) {
            throw new AS4Exception(message, ErrorType.INVALID_HEADER,
                    "Action indicates the message is for testing purpose, Service must be set to "
                            + "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service",
                    "//SOAPHeader/" + UserMessage.prepareXPath(serviceElement));
        }
    }

    /**
     * Validates the AgreementRef appropriately
     * 
     * @param message
     *            The message being validated
     * @param agreementRefElement
     *            The AgreementRef element in the CollabotationInfo element of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid agreementRefElement
     */
    public static void validateAgreementRef(Message message, OMElement agreementRefElement)
            throws AS4Exception {

        // AgreementRef is optional, so nothing is checked when it is absent.
        if (agreementRefElement == null) {
            return;
        }

        OMAttribute pModeAttribute = agreementRefElement.getAttribute(AS4Util
                .createNoNamespaceQName("pmode"));

        // The returned pmode value is not used here.
        AS4Util.getNotEmptyAttributeValue(message, agreementRefElement, pModeAttribute);

        /* when no type attribute is present, the content must be a valid URI */
        OMAttribute typeAttribute = agreementRefElement.getAttribute(AS4Util
                .createNoNamespaceQName("type"));
        String typeAttributeValue = AS4Util.getNotEmptyAttributeValue(message, agreementRefElement,
                typeAttribute);
        // The AgreementRef content must be a URI only when the type is absent or blank.
        validateURI(message, agreementRefElement, typeAttributeValue, ErrorType.VALUE_INCONSISTENT);
    }

    /**
     * Validates the CollaborationInfo appropriately
     * 
     * @param message
     *            The message being validated
     * @param userMessage
     *            The UserMessage object of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid CollaborationInfo element
     */

    public static void validateCollaborationInfo(Message message, UserMessage userMessage)
            throws AS4Exception {
        // Validate that we have the following elements present in the CollaborationInfo element
        validateChildElement(message, userMessage.getMessageElement(),
                "CollaborationInfo", true, false);

        OMElement collaborationInfo = userMessage.getCollaborationInfoElement();

        // AgreementRef is optional, but when present it must appear once with non-blank text.
        // Service, Action and ConversationId must each appear once with non-blank text.
        validateChildElement(message, collaborationInfo, "AgreementRef", false, true);
        validateChildElement(message, collaborationInfo, "Service", true,
                true);
        validateChildElement(message, collaborationInfo, "Action", true,
                true);
        validateChildElement(message, collaborationInfo, "ConversationId", true,
                true);

        // Lets now dig down and confirm that the service and action element are valid
        validateServiceAndAction(message, userMessage.getServiceElement(),
                userMessage.getActionElement());
        // Lets now dig down and confirm that the AgreementRef element is valid
        validateAgreementRef(message, userMessage.getAgreementRefElement());
    }

    /**
     * Validates the MessageProperties appropriately
     * 
     * @param message
     *            The message being validated
     * @param userMessage
     *            The UserMessage object of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid MessageProperties
     */
    public static void validateMessageProperties(Message message, UserMessage userMessage)
            throws AS4Exception {
        // Only the count is checked, with at most one allowed. The properties themselves are not
        // inspected.
        OMElement messageElement = userMessage.getMessageElement();
        // Validate that we have at most one MessageProperties element inside the UserMessage
        validateChildElement(message, messageElement, "MessageProperties",
                false, false);
    }

    /**
     * Validates the PayloadInfo appropriately
     * 
     * @param msgContext
     *            The message context of the incoming message
     * @param message
     *            The message being validated
     * @param userMessage
     *            The UserMessage object of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid PayloadInfo
     */
    public static void validatePayloadInfo(MessageContext msgContext, Message message,
            UserMessage userMessage) throws AS4Exception {

        OMElement messageElement = userMessage.getMessageElement();
        // Validate that we have at most one PayloadInfo element inside the UserMessage
        validateChildElement(message, messageElement, "PayloadInfo",
                false, false);
        // A null iterator means there are no PartInfo elements to check.
        Iterator partInfoElementIterator = userMessage.getPartInfoElements();
        if (partInfoElementIterator != null) {
            while (partInfoElementIterator.hasNext()) {
                OMElement partInfoElement = (OMElement) partInfoElementIterator.next();

                OMAttribute hrefAttribute = partInfoElement.getAttribute(AS4Util
                        .createNoNamespaceQName("href"));

                /*
                 * The "href" attribute is optional.
                 */
                if (hrefAttribute != null) {

                    // When href is present it must not be empty, and it must then resolve to a
                    // body element or an attachment.
                    String href = AS4Util.getNotEmptyAttributeValue(message, partInfoElement,
                            hrefAttribute);
                    validateHref(msgContext, href, message);
                }
            }
        }
    }

    /**
     * Only the supported receipt, error, messageInfo and pullRequest elements are allowed in the
     * signal message.
     * 
     * @param message
     *            The message being validated
     * @param signalMessage
     *            The SignalMessage object of the message
     * @throws AS4Exception
     *             is thrown in case of an invalid signal message.
     */

    public static void validateSupportedSignalMessages(Message message, SignalMessage signalMessage)
            throws AS4Exception {

        /*
         * Validate child elements of SignalMessage include only the supported receipt, error,
         * messageInfo and pullRequest messages
         */

        Iterator childElements = signalMessage.getMessageElement().getChildElements();

        // An empty SignalMessage fails with the same error as one lacking Receipt, Error and
        // PullRequest.
        if (childElements != null && childElements.hasNext()) {

            QName receipt = AS4Util.createEBMS30QName("Receipt");
            QName error = AS4Util.createEBMS30QName("Error");
            QName messageInfo = AS4Util.createEBMS30QName("MessageInfo");
            QName pullRequest = AS4Util.createEBMS30QName("PullRequest");

            while (childElements.hasNext()) {
                OMElement childElement = (OMElement) childElements.next();
                // Unknown children are rejected before the presence checks. MessageInfo is
                // allowed, but it does not satisfy the Receipt, Error or PullRequest requirement.
                if (!childElement.getQName().equals(receipt) && !childElement.getQName().equals(error)
                        && !childElement.getQName().equals(messageInfo) && !childElement.getQName().equals(pullRequest)) {
                    throw new AS4Exception(message, ErrorType.FEATURE_NOT_SUPPORTED,
                            childElement.getQName() + " is not supported. ",
                            "//SOAPHeader/eb:Messaging/");
                }
            }

            /*
             * A Receipt, an Error or a PullRequest must be present.
             */

            boolean hasErrors = signalMessage.hasErrors();
            boolean hasReceipt = signalMessage.hasReceipt();
            boolean hasPoolRequest = signalMessage.hasPullRequest();

            // if no error, receipt or pull request is present
            if (!hasErrors && !hasReceipt && !hasPoolRequest) {
                throw new AS4Exception(
                        message,
                        ErrorType.INVALID_HEADER,
                        "SignalMessage does not contain eb:Receipt or eb:Error or eb:PullRequest element",
                        "//SOAPHeader/eb:Messaging/eb:SignalMessage");
            }

            //if both errors and receipt are present
            if (hasErrors && hasReceipt) {
                // Receipt and Error together are rejected. A PullRequest combined with either one
                // is not rejected here.
                throw new AS4Exception(
                        message,
                        ErrorType.INVALID_HEADER,
                        "SignalMessage contain both eb:Receipt and eb:Error element, either of the one signal type element(s) must be present",
                        "//SOAPHeader/eb:Messaging/eb:SignalMessage");
            }
        } else {
            throw new AS4Exception(
                    message,
                    ErrorType.INVALID_HEADER,
                    "SignalMessage does not contain eb:Receipt or eb:Error or eb:PullRequest element",
                    "//SOAPHeader/eb:Messaging/eb:SignalMessage");
        }
    }
}
