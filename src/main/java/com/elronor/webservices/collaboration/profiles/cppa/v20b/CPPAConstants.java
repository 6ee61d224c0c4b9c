package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.elronor.xml.util.Namespace;

/**
 * Defines the constants for CPPA documents
 */
public class CPPAConstants
{
	
  /** The namespace prefix that is used to denote the CPPA namespace */
  public static final String CPPA_NAMESPACE_PREFIX =
      "tns";
  
  /** The namespace URL that is used to denote the CPPA namespace */
  public static final String CPPA_NAMESPACE_URI =
      "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd";
  
  /** The Namespace used when constructing CPPA elements */
  public static final Namespace CPPA_NAMESPACE =
      new Namespace(CPPA_NAMESPACE_PREFIX, CPPA_NAMESPACE_URI);
  
  /** The Namespace for XML specific attributes */
  public static final Namespace XML_NAMESPACE =
      new Namespace("xml", "http://www.w3.org/XML/1998/namespace");
  
  /** The Namespace for XML Schema instance attributes */
  public static final Namespace XSI_NAMESPACE =
      new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
  
  /** The Namespace for XLINK attributes */
  public static final Namespace XLINK_NAMESPACE =
      new Namespace("xlink", "http://www.w3.org/1999/xlink");
  
  /** The default SchemaLocation for CPPA 2.0b documents */
  public static final String CPPA_SCHEMA_LOCATION_URI = CPPA_NAMESPACE_URI + " " + CPPA_NAMESPACE_URI;
  
  // CPPA Elements
  
  /** The name of the CollaborationProtocolAgreement element */
  public static final String CPA_ELEM =
      "CollaborationProtocolAgreement";
  
  /** The name of the CollaborationProtocolProfile element */
  public static final String CPP_ELEM =
      "CollaborationProtocolProfile";
  
  /** The name of the Status element */
  public static final String STATUS_ELEM =
      "Status";
  
  /** The name of the Start element */
  public static final String START_ELEM =
      "Start";
  
  /** The name of the End element */
  public static final String END_ELEM =
      "End";
  
  /** The name of the ConversationConstraints element */
  public static final String CONVERSATION_CONSTRAINTS_ELEM =
      "ConversationConstraints";
  
  /** The name of the PartyInfo element */
  public static final String PARTY_INFO_ELEM =
      "PartyInfo";
  
  /** The name of the PartyId element */
  public static final String PARTY_ID_ELEM =
      "PartyId";
  
  /** The name of the PartyRef element */
  public static final String PARTY_REF_ELEM =
      "PartyRef";
  
  /** The name of the CollaborationRole element */
  public static final String COLLABORATION_ROLE_ELEM =
      "CollaborationRole";
  
  /** The name of the ProcessSpecification element */
  public static final String PROCESS_SPECIFICATION_ELEM =
      "ProcessSpecification";
  
  /** The name of the Role element */
  public static final String ROLE_ELEM =
      "Role";
  
  /** The name of the ApplicationCertificateRef element */
  public static final String APP_CERT_REF_ELEM =
      "ApplicationCertificateRef";
  
  /** The name of the ApplicationSecurityDetailsRef element */
  public static final String APP_SECURITY_DETAILS_REF_ELEM =
      "ApplicationSecurityDetailsRef";
  
  /** The name of the ServiceBinding element */
  public static final String SERVICE_BINDING_ELEM =
      "ServiceBinding";
  
  /** The name of the Service element */
  public static final String SERVICE_ELEM =
      "Service";
  
  /** The name of the CanSend element */
  public static final String CAN_SEND_ELEM =
      "CanSend";
  
  /** The name of the CanReceive element */
  public static final String CAN_RECEIVE_ELEM =
      "CanReceive";
  
  /** The name of the ThisPartyActionBinding element */
  public static final String THIS_PARTY_ACTION_BINDING_ELEM =
      "ThisPartyActionBinding";
  
  /** The name of the OtherPartyActionBinding element */
  public static final String OTHER_PARTY_ACTION_BINDING_ELEM =
      "OtherPartyActionBinding";
  
  /** The name of the BusinessTransactionCharacteristics element */
  public static final String BUSINESS_TRANSACTION_CHARACTERISTICS_ELEM =
      "BusinessTransactionCharacteristics";
  
  /** The name of the ActionContext element */
  public static final String ACTION_CONTEXT_ELEM =
      "ActionContext";
  
  /** The name of the CollaborationActivity element */
  public static final String COLLABORATION_ACTIVITY_ELEM =
      "CollaborationActivity";
  
  /** The name of the ChannelId element */
  public static final String CHANNEL_ID_ELEM =
      "ChannelId";
  
  /** The name of the Certificate element */
  public static final String CERTIFICATE_ELEM =
      "Certificate";
  
  /** The name of the SecurityDetails element */
  public static final String SECURITY_DETAILS_ELEM =
      "SecurityDetails";
  
  /** The name of the TrustAnchors element */
  public static final String TRUST_ANCHORS_ELEM =
      "TrustAnchors";
  
  /** The name of the AnchorCertificateRef element */
  public static final String ANCHOR_CERT_REF_ELEM =
      "AnchorCertificateRef";
  
  /** The name of the SecurityPolicy element */
  public static final String SECURITY_POLICY_ELEM =
      "SecurityPolicy";
  
  /** The name of the DeliveryChannel element */
  public static final String DELIVERY_CHANNEL_ELEM =
      "DeliveryChannel";
  
  /** The name of the MessagingCharacteristics element */
  public static final String MESSAGING_CHARACTERISTICS_ELEM =
      "MessagingCharacteristics";
  
  /** The name of the Transport element */
  public static final String TRANSPORT_ELEM =
      "Transport";
  
  /** The name of the TransportSender element */
  public static final String TRANSPORT_SENDER_ELEM =
      "TransportSender";
  
  /** The name of the TransportReceiver element */
  public static final String TRANSPORT_RECEIVER_ELEM =
      "TransportReceiver";
  
  /** The name of the TransportProtocol element */
  public static final String TRANSPORT_PROTOCOL_ELEM =
      "TransportProtocol";
  
  /** The name of the Endpoint element */
  public static final String ENDPOINT_ELEM =
      "Endpoint";
  
  /** The name of the AccessAuthentication element */
  public static final String ACCESS_AUTHENTICATION_ELEM =
      "AccessAuthentication";
  
  /** The name of the TransportClientSecurity element */
  public static final String TRANSPORT_CLIENT_SECURITY_ELEM =
      "TransportClientSecurity";
  
  /** The name of the TransportServerSecurity element */
  public static final String TRANSPORT_SERVER_SECURITY_ELEM =
      "TransportServerSecurity";
  
  /** The name of the TransportSecurityProtocol element */
  public static final String TRANSPORT_SECURITY_PROTOCOL_ELEM =
      "TransportSecurityProtocol";
  
  /** The name of the ClientCertificateRef element */
  public static final String CLIENT_CERT_REF_ELEM =
      "ClientCertificateRef";
  
  /** The name of the ServerCertificateRef element */
  public static final String SERVER_CERT_REF_ELEM =
      "ServerCertificateRef";
  
  /** The name of the ClientSecurityDetailsRef element */
  public static final String CLIENT_SECURITY_DETAILS_REF_ELEM =
      "ClientSecurityDetailsRef";
  
  /** The name of the ServerSecurityDetailsRef element */
  public static final String SERVER_SECURITY_DETAILS_REF_ELEM =
      "ServerSecurityDetailsRef";
  
  /** The name of the EncryptionAlgorithm element */
  public static final String ENCRYPTION_ALGORITHM_ELEM =
      "EncryptionAlgorithm";
  
  /** The name of the DocExchange element */
  public static final String DOC_EXCHANGE_ELEM =
      "DocExchange";
  
  /** The name of the ebXMLSenderBinding element */
  public static final String EBXML_SENDER_BINDING_ELEM =
      "ebXMLSenderBinding";
  
  /** The name of the ebXMLReceiverBinding element */
  public static final String EBXML_RECEIVER_BINDING_ELEM =
      "ebXMLReceiverBinding";
  
  /** The name of the ReliableMessaging element */
  public static final String RELIABLE_MESSAGING_ELEM =
      "ReliableMessaging";
  
  /** The name of the Retries element */
  public static final String RETRIES_ELEM =
      "Retries";
  
  /** The name of the RetryInterval element */
  public static final String RETRY_INTERVAL_ELEM =
      "RetryInterval";
  
  /** The name of the MessageOrderSemantics element */
  public static final String MESSAGE_ORDER_SEMANTICS_ELEM =
      "MessageOrderSemantics";
  
  /** The name of the PersistDuration element */
  public static final String PERSIST_DURATION_ELEM =
      "PersistDuration";
  
  /** The name of the SenderNonRepudiation element */
  public static final String SENDER_NON_REPUDIATION_ELEM =
      "SenderNonRepudiation";
  
  /** The name of the ReceiverNonRepudiation element */
  public static final String RECEIVER_NON_REPUDIATION_ELEM =
      "ReceiverNonRepudiation";
  
  /** The name of the NonRepudiationProtocol element */
  public static final String NON_REPUDIATION_PROTOCOL_ELEM =
      "NonRepudiationProtocol";
  
  /** The name of the HashFunction element */
  public static final String HASH_FUNCTION_ELEM =
      "HashFunction";
  
  /** The name of the SignatureAlgorithm element */
  public static final String SIGNATURE_ALGORITHM_ELEM =
      "SignatureAlgorithm";
  
  /** The name of the SigningCertificateRef element */
  public static final String SIGNING_CERT_REF_ELEM =
      "SigningCertificateRef";
  
  /** The name of the EncryptionCertificateRef element */
  public static final String ENCRYPTION_CERT_REF_ELEM =
      "EncryptionCertificateRef";
  
  /** The name of the EncryptionSecurityDetailsRef element */
  public static final String ENCRYPTION_SECURITY_DETAILS_REF_ELEM =
      "EncryptionSecurityDetailsRef";
  
  /** The name of the SigningSecurityDetailsRef element */
  public static final String SIGNING_SECURITY_DETAILS_REF_ELEM =
      "SigningSecurityDetailsRef";
  
  /** The name of the SenderDigitalEnvelope element */
  public static final String SENDER_DIGITAL_ENVELOPE_ELEM =
      "SenderDigitalEnvelope";
  
  /** The name of the ReceiverDigitalEnvelope element */
  public static final String RECEIVER_DIGITAL_ENVELOPE_ELEM =
      "ReceiverDigitalEnvelope";
  
  /** The name of the DigitalEnvelopeProtocol element */
  public static final String DIGITAL_ENVELOPE_PROTOCOL_ELEM =
      "DigitalEnvelopeProtocol";
  
  /** The name of the NamespaceSupported element */
  public static final String NAMESPACE_SUPPORTED_ELEM =
      "NamespaceSupported";
  
  /** The name of the OverrideMshActionBinding element */
  public static final String OVERRIDE_MSH_ACTION_BINDING_ELEM =
      "OverrideMshActionBinding";
  
  /** The name of the SimplePart element */
  public static final String SIMPLE_PART_ELEM =
      "SimplePart";
  
  /** The name of the Packaging element */
  public static final String PACKAGING_ELEM =
      "Packaging";
  
  /** The name of the ProcessingCapabilities element */
  public static final String PROCESSING_CAPABILITIES_ELEM =
      "ProcessingCapabilities";
  
  /** The name of the CompositeList element */
  public static final String COMPOSITE_LIST_ELEM =
      "CompositeList";
  
  /** The name of the Composite element */
  public static final String COMPOSITE_ELEM =
      "Composite";
  
  /** The name of the Encapsulation element */
  public static final String ENCAPSULATION_ELEM =
      "Encapsulation";
  
  /** The name of the Constituent element */
  public static final String CONSTITUENT_ELEM =
      "Constituent";
  
  /** The name of the SignatureTransforms element */
  public static final String SIGNATURE_TRANSFORMS_ELEM =
      "SignatureTransforms";
  
  /** The name of the EncryptionTransforms element */
  public static final String ENCRYPTION_TRANSFORMS_ELEM =
      "EncryptionTransforms";
  
  /** The name of the Signature element */
  public static final String SIGNATURE_ELEM =
      "Signature";
  
  /** The name of the Comment element */
  public static final String COMMENT_ELEM =
      "Comment";
  
  // CPPA Attributes
  
  /** The name of the cpaid attribute */
  public static final String CPA_ID_ATTR =
      "cpaid";
  
  /** The name of the cppid attribute */
  public static final String CPP_ID_ATTR =
      "cppid";
  
  /** The name of the version attribute */
  public static final String VERSION_ATTR =
      "version";
  
  /** The name of the id attribute */
  public static final String ID_ATTR =
      "id";
  
  /** The name of the action attribute */
  public static final String ACTION_ATTR =
      "action";
  
  /** The name of the value attribute */
  public static final String VALUE_ATTR =
      "value";
  
  /** The name of the invocationLimit attribute */
  public static final String INVOCATION_LIMIT_ATTR =
      "invocationLimit";
  
  /** The name of the concurrentConversations attribute */
  public static final String CONCURRENT_CONVERSATIONS_ATTR =
      "concurrentConversations";
  
  /** The name of the partyName attribute */
  public static final String PARTY_NAME_ATTR =
      "partyName";
  
  /** The name of the defaultMshChannelId attribute */
  public static final String DEFAULT_MSH_CHANNEL_ID_ATTR =
      "defaultMshChannelId";
  
  /** The name of the defaultMshPackageId attribute */
  public static final String DEFAULT_MSH_PACKAGE_ID_ATTR =
      "defaultMshPackageId";
  
  /** The name of the type attribute */
  public static final String TYPE_ATTR =
      "type";
  
  /** The name of the href attribute */
  public static final String HREF_ATTR =
      "href";
  
  /** The name of the schemaLocation attribute */
  public static final String SCHEMA_LOCATION_ATTR =
      "schemaLocation";
  
  /** The name of the name attribute */
  public static final String NAME_ATTR =
      "name";
	
	/** The name of the uuid attribute */
	public static final String UUID_ATTR =
			"uuid";
  
  /** The name of the certId attribute */
  public static final String CERT_ID_ATTR =
      "certId";
  
  /** The name of the securityId attribute */
  public static final String SECURITY_ID_ATTR =
      "securityId";
  
  /** The name of the packageId attribute */
  public static final String PACKAGE_ID_ATTR =
      "packageId";
  
  /** The name of the isNonRepudiationRequired attribute */
  public static final String IS_NON_REPUDIATION_REQ_ATTR =
      "isNonRepudiationRequired";
  
  /** The name of the isNonRepudiationReceiptRequired attribute */
  public static final String IS_NON_REPUDIATION_RECEIPT_REQ_ATTR =
      "isNonRepudiationReceiptRequired";
  
  /** The name of the isConfidential attribute */
  public static final String IS_CONFIDENTIAL_ATTR =
      "isConfidential";
  
  /** The name of the isAuthenticated attribute */
  public static final String IS_AUTHENTICATED_ATTR =
      "isAuthenticated";
  
  /** The name of the isTamperProof attribute */
  public static final String IS_TAMPER_PROOF_ATTR =
      "isTamperProof";
  
  /** The name of the isAuthorizationRequired attribute */
  public static final String IS_AUTH_REQ_ATTR =
      "isAuthorizationRequired";
  
  /** The name of the isIntelligibleCheckRequired attribute */
  public static final String IS_INTELLIGIBLE_CHECK_REQ_ATTR =
      "isIntelligibleCheckRequired";
  
  /** The name of the timeToAcknowledgeReceipt attribute */
  public static final String TIME_TO_ACK_RECEIPT_ATTR =
      "timeToAcknowledgeReceipt";
  
  /** The name of the timeToAcknowledgeAcceptance attribute */
  public static final String TIME_TO_ACK_ACCEPTANCE_ATTR =
      "timeToAcknowledgeAcceptance";
  
  /** The name of the timeToPerform attribute */
  public static final String TIME_TO_PERFORM_ATTR =
      "timeToPerform";
  
  /** The name of the retryCount attribute */
  public static final String RETRY_COUNT_ATTR =
      "retryCount";
  
  /** The name of the binaryCollaboration attribute */
  public static final String BINARY_COLLABORATION_ATTR =
      "binaryCollaboration";
  
  /** The name of the businessTransactionActivity attribute */
  public static final String BUSINESS_TRANSACTION_ACTIVITY_ATTR =
      "businessTransactionActivity";
  
  /** The name of the requestOrResponseAction attribute */
  public static final String REQ_OR_RESPONSE_ACTION_ATTR =
      "requestOrResponseAction";
  
  /** The name of the channelId attribute */
  public static final String CHANNEL_ID_ATTR =
      "channelId";
  
  /** The name of the transportId attribute */
  public static final String TRANSPORT_ID_ATTR =
      "transportId";
  
  /** The name of the docExchangeId attribute */
  public static final String DOC_EXCHANGE_ID_ATTR =
      "docExchangeId";
  
  /** The name of the syncReplyMode attribute */
  public static final String SYNC_REPLY_MODE_ATTR =
      "syncReplyMode";
  
  /** The name of the ackRequested attribute */
  public static final String ACK_REQUESTED_ATTR =
      "ackRequested";
  
  /** The name of the ackSignatureRequested attribute */
  public static final String ACK_SIGNATURE_REQUESTED_ATTR =
      "ackSignatureRequested";
  
  /** The name of the duplicateElimination attribute */
  public static final String DUPLICATE_ELIMINATION_ATTR =
      "duplicateElimination";
  
  /** The name of the actor attribute */
  public static final String ACTOR_ATTR =
      "actor";
  
  /** The name of the minimumStrength attribute */
  public static final String MINIMUM_STRENGTH_ATTR =
      "minimumStrength";
  
  /** The name of the oid attribute */
  public static final String OID_ATTR =
      "oid";
  
  /** The name of the w3c attribute */
  public static final String W3C_ATTR =
      "w3c";
  
  /** The name of the enumerationType attribute */
  public static final String ENUMERATION_TYPE_ATTR =
      "enumerationType";
  
  /** The name of the uri attribute */
  public static final String URI_ATTR =
      "uri";
  
  /** The name of the location attribute */
  public static final String LOCATION_ATTR =
      "location";
  
  /** The name of the mimetype attribute */
  public static final String MIME_TYPE_ATTR =
      "mimetype";
  
	/** The name of the mimeparameters attribute */
	public static final String MIME_PARAMETERS_ATTR =
					"mimeparameters";
	
	/** The name of the role attribute */
	public static final String ROLE_ATTR =
			"role";
	
	/** The name of the parse attribute */
	public static final String PARSE_ATTR =
			"parse";
	
	/** The name of the generate attribute */
	public static final String GENERATE_ATTR =
			"generate";
  
  /** The name of the idref attribute */
  public static final String IDREF_ATTR =
      "idref";
  
  /** The name of the excludedFromSignature attribute */
  public static final String EXCLUDE_FROM_SIGNATURE_ATTR =
      "excludedFromSignature";
  
  /** The name of the minOccurs attribute */
  public static final String MIN_OCCURS_ATTR =
      "minOccurs";
  
  /** The name of the maxOccurs attribute */
  public static final String MAX_OCCURS_ATTR =
      "maxOccurs";
  
  /** The name of the XML lang attribute */
  public static final String XML_LANG_ATTR =
      "lang";
  
  // CONSTANTS
  
  public static final String LANG_ENGLISH_US =
      "en-us";
  
  /**  The agreed status of a CPA */
  public static final String STATUS_AGREED =
      "agreed";
  
  /** The signed status of a CPA */
  public static final String STATUS_SIGNED =
      "signed";
  
  /** The proposed status of a CPA */
  public static final String STATUS_PROPOSED =
      "proposed";
  
  /** The login value for an endpoint type */
  public static final String ENDPOINT_TYPE_LOGIN =
      "login";
  
  /** The request value for an endpoint type */
  public static final String ENDPOINT_TYPE_REQUEST =
      "request";
  
  /** The response value for an endpoint type */
  public static final String ENDPOINT_TYPE_RESPONSE =
      "response";
  
  /** The error value for an endpoint type */
  public static final String ENDPOINT_TYPE_ERROR =
      "error";
  
  /** The allPurpose value for an endpoint type */
  public static final String ENDPOINT_TYPE_ALL_PURPOSE =
      "allPurpose";
  
  /** The mshSignalsOnly value for sync reply mode */
  public static final String MSH_SIGNALS_ONLY =
      "mshSignalsOnly";
  
  /** The responseOnly value for sync reply mode */
  public static final String RESPONSE_ONLY =
      "responseOnly";
  
  /** The signalsAndResponse value for sync reply mode */
  public static final String SIGNALS_AND_RESPONSE =
      "signalsAndResponse";
  
  /** The signalsOnly value for ack mode */
  public static final String SIGNALS_ONLY =
      "signalsOnly";
  
  /**  The none value for ack mode */
  public static final String NONE =
      "none";
  
  /** The always value for signal message requests */
  public static final String ALWAYS =
      "always";
  
  /** The never value for signal message requests */
  public static final String NEVER =
      "never";
  
  /** The perMessage value for duplicate elimination */
  public static final String PER_MESSAGE =
      "perMessage";
  
  /** The nextMSH value for an actor */
  public static final String ACTOR_NEXT_MSH =
      "urn:oasis:names:tc:ebxml-msg:actor:nextMSH";
  
  /** The toPartyMSH value for an actor */
  public static final String ACTOR_TO_PARTY_MSH =
      "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";
  
  /** The none value when dealing with persist durations */
  public static final String PERSISTENCE_LEVEL_NONE =
      "none";
  
  /** The transient value when dealing with persist durations */
  public static final String PERSISTENCE_LEVEL_TRANSIENT =
      "transient";
  
  /** The persistent value when dealing with persist durations*/
  public static final String PERSISTENCE_LEVEL_PERSISTENT =
      "persistent";
  
  /** The transient-and-persistent value when dealing with persist durations */
  public static final String PERSISTENCE_LEVEL_TRANSIENT_AND_PERSISTENT =
      "transient-and-persistent";
  
  /** The basic value for an AccessAuthentication element */
  public static final String ACCESS_AUTHENTICATION_BASIC =
      "basic";
  
  /** The digest value for an AccessAuthentication element */
  public static final String ACCESS_AUTHENTICATION_DIGEST =
      "digest";
  
  /** The Guaranteed value for a MessageOrderSemantics element */
  public static final String MESSAGE_ORDER_GUARANTEED =
      "Guaranteed";
  
  /** The NotGuaranteed value for a MessageOrderSemantics element */
  public static final String MESSAGE_ORDER_NOT_GUARANTEED =
      "NotGuaranteed";
  
}
