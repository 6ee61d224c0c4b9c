package com.elronor.collaboration.genericdocument;

import com.elronor.collaboration.MetadataDictionary;
import com.elronor.collaboration.annotations.MetadataInfo;

/**
 * Metadata dictionary for non-packaging Metadata Document metadata constants.
 * 
 */
public interface GenericMetadataDictionary extends MetadataDictionary {

    /** SOAPAction Header */
    public static final String SOAP_ACTION_HEADER = "SOAPAction";

    /** Payload count */
    public static final String METADATADOC_PAYLOAD_COUNT = "PayloadCount";
    /** Used to determine if the message is a payload */
    @MetadataInfo(isUiDisplayable = false)
    public static final String METADATADOC_IS_PAYLOAD = "IsPayload";
    /** Payload (Single payload) */
    public static final String METADATADOC_PAYLOAD = "Payload";
    /** Payloads (multiple payloads) */
    public static final String METADATADOC_PAYLOADS = "Payloads";
    /** The payload location as specified in the Metadata document */
    public static final String METADATADOC_PAYLOAD_LOCATION = "PayloadLocation";
    /** The payload location type as specified in the Metadata document */
    public static final String METADATADOC_PAYLOAD_LOCATION_TYPE = "PayloadLocationType";
    /** The payload mime content id */
    public static final String METADATADOC_PAYLOAD_MIME_CONTENT_ID = "PayloadMimeContentId";
    /** The payload mime content type */
    public static final String METADATADOC_PAYLOAD_MIME_CONTENT_TYPE = "PayloadMimeContentType";
    /** The payload mime content transfer encoding */
    public static final String METADATADOC_PAYLOAD_CONTENT_TRANSFER_ENCODING = "PayloadMimeContentTransferEncoding";
    /** The id of the payload */
    public static final String METADATADOC_PAYLOAD_ID = "PayloadId";
    /** The packagingLocation as specified in the Metadata document */
    public static final String METADATADOC_PAYLOAD_PACKAGING_LOCATION = "packagingLocation";

    /** Used to determine if the message is a ws message */
    public static final String IS_WEBSERVICE_MESSAGE = "IsWSMessage";

    /** Used to determine if the message is a synchronous response */
    public static final String WS_IS_SYNC_RESPONSE = "ws.IsSyncResponse";

    /** The Axis message type */
    public static final String AXIS_MESSAGE_TYPE = "AxisMessageType";
    /** Used to determine if the synchronous response is generated in the back end */
    public static final String AXIS_GENERATE_SYNC_RESPONSE_IN_BACKEND = "AxisGenerateSyncResponseInBackend";
    /** The Axis handler configuration (WSDD) file */
    public static final String AXIS_HANDLER_CONFIG_WSDD_FILE = "AxisHandlerConfigWSDD";

    /**
     * Metadata key. Code looks entries up by this exact string, so its value must stay unchanged
     * even if the constant is renamed.
     */
    public static final String AXIS_SHOULD_ADD_PAYLOAD = "AxisShouldAddPayload";
    /**
     * Metadata key, matched by exact string like the other constants in this dictionary. Changing
     * the value breaks any stored or configured metadata that uses the old name.
     */
    public static final String AXIS_ADD_PAYLOAD_AS_ATTACHMENT = "AxisAddPayloadAsAttachment";
    /** Used to determine if the body should be sent as xml in the message */
    public static final String AXIS_SHOULD_INTEGRATE_SOAPBODY = "AxisShouldIntegrateSoapBody";
    /** Used to determine if the attachments should be sent with the message */
    public static final String AXIS_SHOULD_INTEGRATE_ATTACHMENTS = "AxisShouldIntegrateAttachments";

    /** Used to determine if the payload should be compressed */
    public static final String AXIS_SHOULD_COMPRESS_PAYLOAD = "AxisCompressPayload";
    /**
     * WS Message ID
     */
    public static final String WS_MESSAGE_ID = "MessageId";

    /**
     * Same string as SOAP_ACTION_HEADER, so both constants address the same metadata entry.
     * Setting one overwrites what was set through the other.
     */
    public static final String WS_SOAP_ACTION = "SOAPAction";

    /**
     * Metadata key "ValidateBodyXML". Lookups by name are case-sensitive and exact, so the value
     * must match what producers of the metadata use.
     */
    public static final String VALIDATE_BODY_XML = "ValidateBodyXML";

    /** User of the WS UsernameToken */
    public static final String WS_USERNAMETOKEN_USER = "WSUsernameTokenUser";

    /** Password type of the WS UsernameToken */
    public static final String WS_USERNAMETOKEN_PASSWORD_TYPE = "WSUsernameTokenPasswordType";

}
