package com.elronor.rosettanet.collaboration;

import com.elronor.webservices.collaboration.WebServicesMetadataDictionary;

/**
 * Defines the RosettaNet-specific names that can be used to store and retrieve data
 * elements from the Metadata container.
 */
public interface RosettaNetMetadataDictionary extends WebServicesMetadataDictionary {


    // ----------------------------------
    // Metadata keys
    // ----------------------------------

    /** Version of the business protocol */
    public static final String BUSINESS_PROTOCOL_VERSION = "BusinessProtocolVersion";

    /** Destination identifier */
    public static final String TO_ROUTING_ID = "ReceiverRoutingId";

    /**
     * Data element name that represents the responder role in the PIP choreography, if such
     * a role exists.
     */
    public static final String TO_ROLE = "ToRole";

    /**
     * Data element name that represents the service component of the To party if such a service
     * is applicable to the role.
     */
    public static final String TO_SERVICE = "ToService";

    /** GLN (Global Location Number)  of the organization at the responder location */
    public static final String TO_LOCATION_ID = "ToLocationId";
    
    /**
     * The taxonomy of the connecting RNIF party type (To Party) as defined in RNIF
     * 2.0 with Errata. This information element helps third party services with
     * processing planning and assists in drawing meaningful consistentency between
     * GlobalPartnerClassificationCode and the SupplyChain-specific PartnerRole.
    */
    public static final String TO_GLOBAL_PARTNER_CLASSIFICATION_CODE = "ToGlobalPartnerClassificationCode";

    /** Global supply chain code of the To party */
    public static final String TO_GLOBAL_SUPPLY_CHAIN_CODE = "ToGlobalSupplyChainCode";

    /** Source identifier */
    public static final String FROM_ROUTING_ID = "SenderRoutingId";


    /**
     * Data element name that represents the initiator role in the PIP choreography, if such
     * a role exists.
     */
    public static final String FROM_ROLE = "FromRole";

    /**
     * Data element name that represents the service component of the From party if such a service
     * is applicable to the role.
     */
    public static final String FROM_SERVICE = "FromService";

    /** GLN (Global Location Number)  of the organization at the initiator location */
    public static final String FROM_LOCATION_ID = "FromLocationId";

    /**
     * The taxonomy of the connecting RNIF party type (Sender) as defined in RNIF
     * 2.0 with Errata. This information element helps third party services with
     * processing planning and assists in drawing meaningful correlations between
     * GlobalPartnerClassificationCode and the SupplyChain-specific PartnerRole.
    */
    public static final String FROM_GLOBAL_PARTNER_CLASSIFICATION_CODE = "FromGlobalPartnerClassificationCode";

    /** Global supply chain code of the From party (Sender) */
    public static final String FROM_GLOBAL_SUPPLY_CHAIN_CODE = "FromGlobalSupplyChainCode";

    /** Unique identifier linking PIP instance from Pip to Pip */
    public static final String BUSINESS_ACTIVITY_IDENTIFIER = "BusinessActivityIdentifier";

    /** Business function the action performs in the PIP collaboration */
    public static final String GLOBAL_BUSINESS_ACTION_CODE = "GlobalBusinessActionCode";

    /** Business signal associated with the action */
    public static final String GLOBAL_BUSINESS_SIGNAL_CODE = "GlobalBusinessSignalCode";

    /**
     * Data element name that represents the usage indicator to indicate the message being
     * a production or test message.
     */
    public static final String GLOBAL_USAGE_CODE = "GlobalUsageCode";

    /** Name of the PIP */
    public static final String PIP_CODE = "PipCode";

    /** Version of the PIP */
    public static final String PIP_VERSION = "PipVersion";

    /** Unique identifier of the PIP instantiation */
    public static final String PIP_INSTANCE_ID = "PipInstanceId";

    /** Routing ID of the initiating party */
    public static final String INITIATING_ROUTING_ID = "InitiatingRoutingId";

    /**
     * Flag indicating if the initiating routing ID is known. This is only used to override
     * the value of the initiating party routing ID coming from the connection.
     */
    public static final String INITIATING_ROUTING_ID_KNOWN = "InitiatingRoutingIdKnown";

    /** GLN (Global Location Number) of the organization at the initiating location */
    public static final String INITIATING_LOCATION_ID = "InitiatingLocationId";

    /** Message service document type */
    public static final String SERVICE_CONTENT_DOC_TYPE = "ServiceContentDocType";

    /** Message standard for the service content */
    public static final String SERVICE_CONTENT_MESSAGE_STANDARD = "ServiceContentMessageStandard";

    /** Standard version for the service content */
    public static final String SERVICE_CONTENT_STANDARD_VERSION = "ServiceContentStandardVersion";

    /** Payload name for a service contents */
    public static final String SERVICE_CONTENT_PAYLOAD_ID = "service-content";

    /**
     * Data element name that represents a proprietary identifier that can be assigned to the
     * transaction for reference, if a business transaction ID is not present.
     */
    public static final String PROPRIETARY_REFERENCE_ID = "ProprietaryReferenceIdentifier";

    /** Identifier of the RosettaNet action being replied to */
    public static final String IN_REPLY_TO_ACTION_CODE = "InReplyToActionCode";

    //----------------------------------
    // Optional fields for receipt acks
    // ---------------------------------

    /** Global Business Transaction Identifier of RosettaNet action being replied to */
    public static final String IN_REPLY_TO_TRACKING_ID = "InReplyToTrackingId";

    /** Tracking identifier of the message */
    public static final String MESSAGE_TRACKING_ID = "MessageTrackingId";

    /** Digest (Message Digest) Algorithm used for the signal */
    public static final String SIGNAL_DIGEST_ALG = "SignalDigestAlg";

    /** Encryption Algorithm (Symmetric Algorithm) */
    public static final String SIGNAL_ENCRYPTION_ALG = "SignalEncryptionAlg";

    /** Symmetric Length */
    public static final String SIGNAL_ENCRYPTION_STRENGTH = "SignalEncryptionStrength";

    /** Digest of the original Action */
    public static final String ORIGINAL_MESSAGE_DIGEST = "OriginalMessageDigest";

    /**
     * Globally unique identifier of the business transaction.<br/>
     * It is used to support acceptance of the Business Transaction - the transaction in the BusinessDocument module
     */
    public static final String TRANSACTION_IDENTITY = "TransactionIdentity";

    /** The type of globalDocumentFunctionCode name that we shall create a binding for */
    public static final String GLOBAL_DOCUMENT_FUNCTION_CODE = "GlobalDocumentFunctionCode";
    /**
     * Data element name that represents the packaging for CIDX (Corporation for Industry Data Exchange)
     * document exchange.
     */
    public static final String CIDX_PACKAGING = "CidxPackaging";

}
