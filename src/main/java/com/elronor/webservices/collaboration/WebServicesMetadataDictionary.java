package com.elronor.webservices.collaboration;

import com.elronor.collaboration.MetadataDictionary;
import com.elronor.collaboration.annotations.MetadataInfo;
import com.fortify.annotations.FortifyNotPassword;

/** Metadata fields that are useful for Axis2 and/or the JWSDP stack. */
public interface WebServicesMetadataDictionary extends MetadataDictionary
{
	/** message metadata keys used only by Axis2 */
	String SOAP_ACTION_HEADER = "SOAPAction";
	/**
	 * Metadata is looked up by these string values, not by the constant names, so changing a value
	 * breaks documents that already hold the old key.
	 */
	String SOAP_VERSION = "SOAPVersion";

	/** If the message contains multiple payloads (Axis only), this is the count of attached payloads */
	String METADATADOC_PAYLOAD_COUNT = "PayloadCount";

	/** metadata keys used by both axis and jwsdp */
	@MetadataInfo(isUiDisplayable = false)
	String METADATADOC_IS_PAYLOAD = "IsPayload";
	String METADATADOC_PAYLOAD = "Payload";
	/**
	 * Differs from "Payload" by one letter; keys match only on the exact string.
	 */
	String METADATADOC_PAYLOADS = "Payloads";
	String METADATADOC_PAYLOAD_LOCATION = "PayloadLocation";
	String METADATADOC_PAYLOAD_LOCATION_TYPE = "PayloadLocationType";
	String METADATADOC_PAYLOAD_MIME_CONTENT_ID = "PayloadMimeContentId";
	String METADATADOC_PAYLOAD_MIME_CONTENT_TYPE = "PayloadMimeContentType";
	String METADATADOC_PAYLOAD_CONTENT_TRANSFER_ENCODING = "PayloadMimeContentTransferEncoding";

	// These are some broad messaging data types:
	String METADATADOC_PAYLOAD_ID = "PayloadId";
	/**
	 * The only key in this group that starts with a lower-case letter. Keep the case as it is,
	 * since matching is exact.
	 */
	String METADATADOC_PAYLOAD_PACKAGING_LOCATION = "packagingLocation";
	String METADATADOC_PAYLOAD_SOAP_HEADER = "SOAPHeader";
	String METADATADOC_PAYLOAD_SOAP_BODY = "SOAPBody";
	String METADATADOC_PAYLOAD_SOAP_HEADER_AND_BODY = "SOAPHeaderAndBody";
	String METADATADOC_PAYLOAD_ATTACHMENT = "Attachment";
	String METADATADOC_PAYLOAD_NONE = "None";
	
	/** These are Axis2 attachment-specific fields */
	String METADATADOC_PAYLOAD_NUMBER_OF_ATTACHMENTS = "wsNumberOfAttachments";
	/**
	 * These attachment keys end in an underscore, unlike the count key above. Keep the trailing
	 * underscore when editing them.
	 */
	String METADATADOC_PAYLOAD_ATTACHMENT_CONTENT_TYPE = "wsAttachmentContentType_";
	String METADATADOC_PAYLOAD_ATTACHMENT_DATA = "wsAttachmentData_";
	String METADATADOC_PAYLOAD_ATTACHMENT_NAME = "wsAttachmentName_";
	String METADATADOC_PAYLOAD_ATTACHMENT_ENCRYPTION_TYPE = "wsAttachmentEncryptionType_";
	String METADATADOC_PAYLOAD_ATTACHMENT_REMOVE_AFTER_PROCESSING = "wsAttachmentRemoveAfterProcessing_";

	// Indicate that a message is a native Web Service message
	String IS_WEBSERVICE_MESSAGE = "IsWSMessage";

	// indicates a given message is a synchronous response
	String WS_IS_SYNC_RESPONSE = "ws.IsSyncResponse";

	String AXIS_MESSAGE_TYPE = "AxisMessageType";
	String AXIS_GENERATE_SYNC_RESPONSE_IN_BACKEND = "AxisGenerateSyncResponseInBackend";
	
	String AXIS_GLOBAL_CONFIG_FILE = "AxisGlobalConfig";
	String AXIS_REPOSITORY_PATH = "AxisRepositoryPath";
	
	String AXIS_TO_ENDPOINT_REFERENCE = "AxisToEndpointReference";
	String AXIS_FROM_ENDPOINT_REFERENCE = "AxisFromEndpointReference";
	
	// optional XML document which Axis will load in to define what handlers
	// to add to the initial flow phases
	String AXIS_HANDLER_CONFIG_WSDD_FILE = "AxisHandlerConfigWSDD";

	// user-configurable flag to control whether <value> node will be added to
	// the initial document for this message. Value of "true" (ignoring case)
	// will cause payload to be added.
	String AXIS_SHOULD_ADD_PAYLOAD = "AxisShouldAddPayload";
	
	// user-configurable flag to control whether attaching a message payload to
	// a message as an attachment (vs. populating the value node).
	String AXIS_ADD_PAYLOAD_AS_ATTACHMENT = "AxisAddPayloadAsAttachment";

	// user-configurable flag to control whether Axis will extract the payload
	// from the SOAPBody (create a regular InputStreamKeyValue for the
	// payload). Ignored when AxisShouldAddPayload is false. If the flag really
	// is "false", the entire CycloneInitializeDocument is added to the
	// document, complete with <tns:value> (and all other) tags.
	String AXIS_SHOULD_INTEGRATE_SOAPBODY = "AxisShouldIntegrateSoapBody";

	// user-configurable flag to control whether Axis will extract the payload
	// from the message attachments(s).  Ignored when AxisShouldAddPayload
	// is false.  
	String AXIS_SHOULD_INTEGRATE_ATTACHMENTS = "AxisShouldIntegrateAttachments";
	
	/**
	 * The stored key is "AxisCompressPayload", without "Should". Code that reads it by its literal
	 * name must use this value.
	 */
	String AXIS_SHOULD_COMPRESS_PAYLOAD = "AxisCompressPayload";

	// Names of keys in the inbound & outbound stack. Local to the stack only.
	String WS_MESSAGE_ID = "MessageId";
	
	// SOAPAction string specified in send/exchange API but not in WSDL.
	String WS_SOAP_ACTION = "SOAPAction";
	
	// user-configurable flag to control whether Axis will validate document
	String VALIDATE_BODY_XML = "ValidateBodyXML";


	// WS-Security specific metadata
	String WS_USERNAMETOKEN_USER = "WSUsernameTokenUser";
	/**
	 * Tells Fortify that this constant is not a password. It names the token's password type, and
	 * the password itself is not stored here.
	 */
	@FortifyNotPassword
	String WS_USERNAMETOKEN_PASSWORD_TYPE = "WSUsernameTokenPasswordType";
	/**
	 * Kept out of the UI and out of search, like the X.509 token keys below.
	 */
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String WS_USERNAMETOKEN_ID = "WSUsernameTokenId";

	// Used to identify the public key details
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String WS_X509TOKEN_SUBJECT = "WSX509TokenSubject";
	
	// Used to identify the public key details
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String WS_X509TOKEN_OWNER_PARTY_ID = "WSX509TokenOwnerPartyId";

	// Describes whether the body is either "raw", "sml", or NULL if one does not exist
	String METADATADOC_WS_BODY_TYPE = "ws.BodyType";

	// Indicates whether the fault should be returned back to the sender
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	String USE_PARTNER_DELIVERY_EXCHANGE_FOR_FAULTS = "UsePartnerDeliveryExchangeForFault";
}
