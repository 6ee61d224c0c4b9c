/*
 * Holds the shared string and numeric constants for AS4 messaging. These cover the local names of
 * ebMS 3.0 header elements and attributes, the SOAP, WS-Security, WS-Addressing and XML Signature
 * namespace URIs, an XPath to the eb:Messaging header, property and setting key names, and the
 * MessageFragment header names, plus a default fragment size of 512000 bytes (500 × 1024). Every
 * member is a public static final value with no mutable state. The String and long values are
 * compile-time constants, so Java inlines them into callers, and any code that uses a changed
 * value must be recompiled.
 */
package com.elronor.webservices.protocols.as4;

/**
 * Constants for AS4.
 */
public class AS4Constants
{
    // ================ Names used for XMLGettable elements ==================
    public static final String DESCRIPTION = "Description"; /* $NON-NLS-1$ */

    /**
     * Local name of the ebMS header block; it is qualified by EBMS30_NAMESPACE, matching the
     * eb:Messaging step in EBMS30_MESSAGING_XPATH.
     */
    public static final String MESSAGING = "Messaging"; /* $NON-NLS-1$ */

    public static final String MESSAGE_INFO = "MessageInfo"; /* $NON-NLS-1$ */

    public static final String TIMESTAMP = "Timestamp"; /* $NON-NLS-1$ */

    /**
     * MessageId and RefToMessageId are child element names inside MessageInfo.
     */
    public static final String MESSAGE_ID = "MessageId"; /* $NON-NLS-1$ */

    public static final String REF_TO_MESSAGE_ID = "RefToMessageId"; /* $NON-NLS-1$ */

    /**
     * WS-Security header element name; it takes its namespace from WS_SECURITY_NAMESPACE, not from
     * the ebMS namespace.
     */
    public static final String SECURITY = "Security"; /* $NON-NLS-1$ */

    /**
     * Signature and SignedInfo are qualified by XML_DSIG_NAMESPACE.
     */
    public static final String SIGNATURE = "Signature"; /* $NON-NLS-1$ */

    public static final String SIGNED_INFO = "SignedInfo"; /* $NON-NLS-1$ */

    public static final String USER_MESSAGE = "UserMessage"; /* $NON-NLS-1$ */

    public static final String SIGNAL_MESSAGE = "SignalMessage"; /* $NON-NLS-1$ */

    public static final String RECEIPT = "Receipt"; /* $NON-NLS-1$ */

    public static final String ERROR = "Error"; /* $NON-NLS-1$ */
    
    public static final String PULL_REQUEST = "PullRequest";

    public static final String ERROR_DETAIL = "ErrorDetail"; /* $NON-NLS-1$ */

    /**
     * The lower-case "id" is a plain attribute name and is distinct from WSU_ID ("Id"), because
     * XML attribute names are case-sensitive.
     */
    public static final String ID_ATTR = "id"; /* $NON-NLS-1$ */

    public static final String ORIGIN_ATTR = "origin"; /* $NON-NLS-1$ */

    public static final String CATEGORY_ATTR = "category"; /* $NON-NLS-1$ */

    public static final String ERROR_CODE_ATTR = "errorCode"; /* $NON-NLS-1$ */

    public static final String SEVERITY_ATTR = "severity"; /* $NON-NLS-1$ */

    /**
     * Attributes of the Error element of a SignalMessage, which carries the ErrorDetail child.
     */
    public static final String REF_TO_MESSAGE_IN_ERROR_ATTR = "refToMessageInError"; /* $NON-NLS-1$ */

    public static final String SHORT_DESCRIPTION_ATTR = "shortDescription"; /* $NON-NLS-1$ */

    /**
     * Holds only the local part "lang"; it must be paired with XML_NAMESPACE to address xml:lang.
     */
    public static final String XML_LANG_ATTR = "lang"; /* $NON-NLS-1$ */

    public static final String MPC_ATTR = "mpc";
    
    /**
     * The wsu:Id attribute, qualified by WS_SECURITY_UTILITY_NAMESPACE.
     */
    public static final String WSU_ID = "Id";
 
    public static final String SOAP_ACTION = "responseMessage"; /* $NON-NLS-1$ */

    // SOAP related constants
    public static final String SOAP_FAULT_CODE_SENDER = "soapenv:Sender"; /* $NON-NLS-1$ */

    /**
     * Unqualified name; its namespace is the SOAP envelope namespace of the version in use, either
     * SOAP_1_1_NAMESPACE or SOAP_1_2_NAMESPACE.
     */
    public static final String MUST_UNDERSTAND_ATTR = "mustUnderstand";

    // Non Repudiation Information
    public static final String NON_REPUDIATION_INFO = "NonRepudiationInformation"; /* $NON-NLS-1$ */

    /**
     * Element names nested under NonRepudiationInformation.
     */
    public static final String MESSAGE_PART_NR_INFO = "MessagePartNRInformation"; /* $NON-NLS-1$ */

    public static final String MESSAGE_PART_IDENTIFIER = "MessagePartIdentifier"; /* $NON-NLS-1$ */

    public static final String REFERENCE = "Reference"; /* $NON-NLS-1$ */

    // UserMessage Constants--Party Info

    public static final String PARTY_INFO = "PartyInfo"; /* $NON-NLS-1$ */

    /**
     * The From and To elements each hold PartyId and Role children.
     */
    public static final String FROM = "From"; /* $NON-NLS-1$ */

    public static final String TO = "To"; /* $NON-NLS-1$ */

    public static final String ROLE = "Role"; /* $NON-NLS-1$ */

    public static final String PARTY_ID = "PartyId"; /* $NON-NLS-1$ */

    /**
     * The type attribute qualifies a PartyId value.
     */
    public static final String TYPE_ATTR = "type"; /* $NON-NLS-1$ */

    // Collaboration Info

    public static final String COLLABORATION_INFO = "CollaborationInfo"; /* $NON-NLS-1$ */

    public static final String AGREEMENT_REF = "AgreementRef"; /* $NON-NLS-1$ */

    /**
     * The pmode attribute belongs to AgreementRef.
     */
    public static final String PMODE_ATTR = "pmode";

    public static final String SERVICE = "Service"; /* $NON-NLS-1$ */

    public static final String ACTION = "Action"; /* $NON-NLS-1$ */

    public static final String CONVERSATION_ID = "ConversationId"; /* $NON-NLS-1$ */

    // Message Properties

    public static final String MESSAGE_PROPERTIES = "MessageProperties"; /* $NON-NLS-1$ */

    public static final String PROPERTY = "Property"; /* $NON-NLS-1$ */

    /**
     * The name attribute identifies each Property element.
     */
    public static final String NAME_ATTR = "name"; /* $NON-NLS-1$ */

    // PayloadInfo
    public static final String PAYLOAD_INFO = "PayloadInfo"; /* $NON-NLS-1$ */

    public static final String PART_INFO = "PartInfo"; /* $NON-NLS-1$ */

    /**
     * PartInfo href values begin with one of the two prefixes below.
     */
    public static final String HREF_ATTR = "href"; /* $NON-NLS-1$ */

    public static final String PART_PROPERTIES = "PartProperties"; /* $NON-NLS-1$ */

    public static final String SCHEMA = "Schema"; /* $NON-NLS-1$ */

    public static final String LOCATION_ATTR = "location"; /* $NON-NLS-1$ */

    public static final String NAMESPACE_ATTR = "namespace"; /* $NON-NLS-1$ */

    public static final String VERSION_ATTR = "version"; /* $NON-NLS-1$ */

    // Misc

    public static final String BODY_HREF_PREFIX = "#"; /* $NON-NLS-1$ */

    /**
     * For example, "cid:part1" points to the MIME attachment whose Content-ID is part1, while
     * "#body1" points to an element in the SOAP Body whose id is body1.
     */
    public static final String ATTACHMENT_HREF_PREFIX = "cid:"; /* $NON-NLS-1$ */

    // MessageProperties.

    public static final String COMPRESSION_TYPE_PROPERTY = "CompressionType"; /* $NON-NLS-1$ */

    /**
     * MimeType and CharacterSet are the text of Property name attributes, so a lookup must match
     * these exact strings.
     */
    public static final String MIME_TYPE_PROPERTY = "MimeType"; /* $NON-NLS-1$ */

    public static final String CHARACTER_SET_PROPERTY = "CharacterSet"; /* $NON-NLS-1$ */


    // Namespace URIs

    public static final String DEFAULT_MPC_URI = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC"; /* $NON-NLS-1$ */

    /**
     * Default service and test action URIs that ebMS 3.0 defines for test messages.
     */
    public static final String DEFAULT_SERVICE = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service"; /* $NON-NLS-1$ */

    public static final String TEST_ACTION = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test"; /* $NON-NLS-1$ */

    /**
     * The SOAP 1.2 and SOAP 1.1 envelope namespaces differ, so a reader must check both to accept
     * either version.
     */
    public static final String SOAP_1_2_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope"; /* $NON-NLS-1$ */

    public static final String SOAP_1_1_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/"; /* $NON-NLS-1$ */

    /**
     * The trailing slash is part of the URI. Namespaces compare as exact strings, so dropping the
     * slash names a different namespace.
     */
    public static final String EBMS30_NAMESPACE = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/"; /* $NON-NLS-1$ */
    
    /**
     * Namespace for the MessageFragment header elements listed further down.
     */
    public static final String EBMS30_MF_NAMESPACE = "http://docs.oasis-open.org/ebxml-msg/v3.0/ns/mf/2010/04/"; //$NON-NLS-1$

    public static final String EBMS30_SIGNAL_MESSAGE = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0"; /* $NON-NLS-1$ */

    public static final String WS_SECURITY_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"; /* $NON-NLS-1$ */

    public static final String WS_SECURITY_UTILITY_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"; /* $NON-NLS-1$ */

    public static final String WS_ADDRESSING_NAMESPACE = "http://www.w3.org/2005/08/addressing"; /* $NON-NLS-1$ */

    public static final String XML_DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#"; /* $NON-NLS-1$ */

    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace"; /* $NON-NLS-1$ */

    // XPath Expression
    public static final String EBMS30_MESSAGING_XPATH = "/soapenv:Envelope/soapenv:Header/eb:Messaging"; /* $NON-NLS-1$ */

    // Prefix
    public static final String EBMS30_NAMESPACE_PREFIX = "eb"; /* $NON-NLS-1$ */

    // Actor
    public static final String ACTOR_EBMS = "ebms"; /* $NON-NLS-1$ */

    /**
     * WS-Security UsernameToken element name.
     */
    public static final String WS_USERNAMETOKEN = "UsernameToken";

    /**
     * These names are plain strings, and any lookup matches the quoted text, not the constant's
     * name.
     */
    public static final String SKIP_SCHEMA_VALIDATION = "SkipSchemaValidation";

    public static final String SOAP_FAULT = "SOAP Fault";

    public static final String IS_ASYNC_RESPONSE = "IsAsynchronousResponse";

    public static final String IS_RECEIPT_AWARE = "IsReceiptAware";

    // Duplicate message handling
    public static final String IGNORE_DUPLICATE_MESSAGES = "IgnoreDuplicateMessages";
    /**
     * The key text ends in the singular "Duplicate" while the constant name is plural; lookups use
     * the text.
     */
    public static final String CHECK_ALL_COMMUNITIES_FOR_DUPLICATES = "CheckAllCommunitiesForDuplicate";

    public static final String SHOULD_SIGN = "ShouldSign";

    public static final String INTERMEDIATE_SENDER_ROUTING_ID = "IntermediateSenderRoutingId";


    /**
     * 500KB default fragment size.
     */
    public static final long DEFAULT_FRAGMENT_SIZE = 512000L;

    // MessageFragment
    public static final String MESSAGE_FRAGMENT = "MessageFragment"; /* $NON-NLS-1$ */

    public static final String MF_MESSAGE_HEADER = "MessageHeader"; /* $NON-NLS-1$ */

    /**
     * GroupId ties fragments of one message together, and FragmentCount and FragmentNum place each
     * piece. At 512000 bytes per piece, a 1,200,000-byte message needs three pieces: 512000 +
     * 512000 + 176000.
     */
    public static final String MF_GROUP_ID = "GroupId"; /* $NON-NLS-1$ */

    public static final String MF_FRAGMENT_COUNT = "FragmentCount"; /* $NON-NLS-1$ */

    public static final String MF_FRAGMENT_NUM = "FragmentNum"; /* $NON-NLS-1$ */

    /**
     * MessageSize holds the size of the whole message, not of one fragment.
     */
    public static final String MF_MESSAGE_SIZE = "MessageSize"; /* $NON-NLS-1$ */

    /**
     * Unlike the other names here, this one is hyphenated like the MIME header. Together with
     * Boundary, Type, Start and StartInfo, it describes the multipart structure of the fragmented
     * message.
     */
    public static final String MF_CONTENT_TYPE = "Content-Type"; /* $NON-NLS-1$ */

    public static final String MF_BOUNDARY = "Boundary"; /* $NON-NLS-1$ */

    public static final String MF_TYPE = "Type"; /* $NON-NLS-1$ */

    public static final String MF_START = "Start"; /* $NON-NLS-1$ */

    public static final String MF_START_INFO = "StartInfo"; /* $NON-NLS-1$ */

    public static final String MF_COMPRESSION_ALGORITHM_TYPE = "CompressionAlgorithmType"; /* $NON-NLS-1$ */

    /**
     * CompressedMessageSize goes with CompressionAlgorithmType when the message was compressed
     * before splitting.
     */
    public static final String MF_COMPRESSED_MESSAGE_SIZE = "CompressedMessageSize"; /* $NON-NLS-1$ */

    public static final String IS_ASSEMBLED_MESSAGE = "IsAssembledMessage"; /* $NON-NLS-1$ */

    public static final String IS_FRAGMENT_SIGNED = "IsFragmentSigned"; /* $NON-NLS-1$ */

    public static final String FRAGMENT_DIGEST_ALGORITHM = "FragmentDigestAlgorithm"; /* $NON-NLS-1$ */

    /**
     * The key text is "LastFragment", without the "Is" prefix of the constant name.
     */
    public static final String IS_LAST_FRAGMENT = "LastFragment"; /* $NON-NLS-1$ */

    /**
     * Setting name for the interval used when joining fragments.
     */
    public static final String FRAGMENT_JOINING_INTERVAL = "FragmentJoiningInterval"; /* $NON-NLS-1$ */

    // AS4 Split message
    public static final String AS4_SPLIT_ACTION = "Split";

    // Key for the complete AS4 message
    public static final String AS4_MESSAGE = "as4.message";
}
