package com.elronor.collaboration;

import com.elronor.collaboration.annotations.MetadataInfo;
import com.elronor.collaboration.annotations.MetadataValueType;
import com.elronor.collaboration.metadata.type.HexaType;
import com.elronor.collaboration.metadata.type.IntegerType;
import com.elronor.collaboration.metadata.type.ListType;
import com.elronor.collaboration.metadata.type.StringType;

/**
 * Dictionary of known metadata names.
 * 
 */
public interface MetadataDictionary
{
	/**
	 * Message metadata member key names used only within the Viper environment

    * The following are a collection of internal only manual defined tags used only within the Viper environment.
    * These should never be passed on to the TIE - no need to have a strongly typed selector for them.
	 */

	/*
	 * This item is distinct from MESSAGE_OID in as much that the core id is a
	 * pre-defined Viper internal unique id that is associated with the message and
	 * not one that is assigned at hashing time. This value may be used to avoid
	 * collision between multiple delivery destinations that are provided with the
	 * same user postings. It may also be used to assist in retries when there is a
	 * collision with duplicate managed payloads.
	 */
	@StringType
	public static final String CORE_ID = "CoreId";
	/** Metadata tag index for Integration incoming processes */
	public static final String INTEGRATION_ID = "IntegrationId";
	/**
	 * For messages which have duplicate document OID and coreID must be set as the
	 * single consumption/production metadata value
	 */
	public static final String IS_DUPLICATE = "IsDuplicate";

    /**
	 * Consumption filename
	 */
	public static final String CONSUMPTION_FILENAME = "ConsumptionFilename";

	/**
	 * Consumption URL search part
	 */
	public static final String CONSUMPTION_URL_SEARCH_PART = "ConsumptionUrlSearchPart";
    /**
	 * Consumption filename extension
	 */
	@MetadataInfo(isSearchable=false)
    public static final String CONSUMPTION_FILENAME_EXTENSION = "ConsumptionFilenameExtension";

    /**
     * These literals are the stored metadata names. MetadataMap keys entries by exact,
     * case-sensitive name, so editing a literal stops lookups from finding values already stored
     * under the old string.
     */
    public static final String PRODUCTION_FILENAME = "ProductionFilename";

    /**
     * This key is separate from CONSUMPTION_URL and CONSUMPTION_URL_SEARCH_PART. Setting one of
     * them leaves the others unset.
     */
    public static final String PRODUCTION_URL = "ProductionUrl";

    public static final String CONSUMPTION_URL = "ConsumptionUrl";

    /**
     * This key is distinct from RECEIVER_DELIVERY_EXCHANGE_FRIENDLY_NAME
     * ("ReceiverDeliveryExchangeFriendlyName"). The two never share a value.
     */
    public static final String CONSUMPTION_FRIENDLY_NAME = "ConsumptionFriendlyName";
    
	/**
	 * The stored key is plain "PickupName", with no "B2Bi" prefix, unlike B2BI_CONNECTION_ID.
	 * Lookups by literal must use "PickupName".
	 */
	public static final String B2BI_PICKUP_NAME = "PickupName";

    /** 
     *   The proxy connection DMZ zone that received that housed the proxy connection that has been consumed from  
     */
    public static final String DMZ_ZONE = "DmzZone";
    
	/**
	 * Connection Id
	 */
	public static final String CONNECTION_ID = "ConnectionId";

	/**
	 * Connection Id
	 */
	public static final String B2BI_CONNECTION_ID = "B2BiConnectionId";

	/**
	 * Web Services Integration ConnectionId 
	 */
	public static final String WEBSERVICES_INTEGRATION_CONNECTION_ID = "WSIntegrationConnectionId";

	
	
    /**
	 * Staged Http Servlet Id
	 */
	public static final String STAGED_HTTP_SERVLET_ID = "StagedHttpServletId";

	/**
	 * Staged Http Client Id
	 */
	public static final String STAGED_HTTP_CLIENT_ID = "StagedHttpClientId";

	/**
	 * Set by the transport protocol to indicate the response code
	 */
	public static final String TRANSPORT_RESPONSE_CODE = "TransportResponseCode";
	
	/**
	 *  Message's Native Sender Routing Id 
	 */
	public static final String SENDER_ROUTING_ID = "SenderRoutingId";

	/**
	 * A string containing a list of regular expressions intended to override sender routing ID. 
	 * Assigned as message metadata at reception time.
	 */
	public static final String SENDER_ROUTING_ID_OVERRIDE = "SenderRoutingIdOverride";

	/**
	 * A string containing a list of regular expressions intended to override the sender routing ID
	 * Assigned as message metadata at reception time.  This regex list will be re-evaluated and processed by the
	 * CollaborationHub, So this list can be a super set of allowable values.
	 */
	public static final String SENDER_ROUTING_ID_OVERRIDE_COLLABORATION = "SenderRoutingIdOverrideCollaboration";

	/** Message's routing id type. Default is Duns.*/
	public static final String SENDER_ROUTING_ID_TYPE = "SenderRoutingIdType";

	/**
	 * Message's Native Receiver Routing Id.
	 * Often, the interested party will express interest in the receiver Sentinel
	 * network address. Sentinel does not support this value as a Routing ID. If the address
	 * is not in sync with one of the Routing IDs, related processes will not be able to excute.
	 * This value points to one of the Routing IDs of the combine set found in RECEIVERS_ROUTING_ID
	 */
	public static final String RECEIVER_ROUTING_ID = "ReceiverRoutingId";

	/**
	 * A string containing a list of regular expressions intended to override a receiver routing ID 
	 * Assigned as message metadata at outbound interception time.
	 */

	public static final String RECEIVER_ROUTING_ID_OVERRIDE = "ReceiverRoutingIdOverride";

	/**
	 * A string containing a list of regular expressions intended to override the receiver routing ID
	 * Assigned as message metadata at send time.  This regex list will be re-evaluated and processed by the
	 * CollaborationHub, So this list can be a super set of allowable values.
	 */
	public static final String RECEIVER_ROUTING_ID_OVERRIDE_COLLABORATION = "ReceiverRoutingIdOverrideCollaboration";

	/** Message's Receiver routing id type. Default is Duns. */
	public static final String RECEIVER_ROUTING_ID_TYPE = "ReceiverRoutingIdType";

	/**
	 * Message's Native Sender Partyid List
	 * This may hold a colon separated listing of partyids.
	 */
	public static final String SENDER_PARTY_ID = "SenderPartyId";


	/** Message's Native Receiver Partyid List
	 * This may hold a colon separated listing of partyids.
	 */
	public static final String RECEIVER_PARTY_ID = "ReceiverPartyId";


	/**
	 * When the receiver is specified, this value further indicates where to
	 * deliver the payload The default is Sentinel if user postings are sent from
	 * another entity Exchange Point to this entity Exchange Point, and this value
	 * is Sentinel, then Sentinel outbound interceptor will route the payload to
	 * Sentinel as the local delivery point hence ensuring that partner consumption
	 * reception or outbound production processes will not be invoked and instead
	 * where hashed processes will instead be handled.
	 */
	@MetadataInfo(isUiDisplayable=true,isSearchable=false)
	public static final String RECEIVER_DELIVERY_EXCHANGE_ID = "DeliveryExchangeId";

	/** Delivery Exchange Point's FriendlyName */
	public static final String RECEIVER_DELIVERY_EXCHANGE_FRIENDLY_NAME = "ReceiverDeliveryExchangeFriendlyName";

	/**
	 * Message's Native Sender Party Name List
	 * If this is used, you will find similar tags SENDER_FULL_PARY_LIST
	 */
	public static final String SENDER_PARTY_NAME = "SenderPartyName";

	/**
	 * Message's Native Receiver Party Name List
	 * If this is used, you will find similar tags RECEIVER_FULL_PARY_LIST
	 */
	public static final String RECEIVER_PARTY_NAME = "ReceiverPartyName";


	/** 
	 * Message's Party List
	 * This item may used to store the combination of sender and receiver PARTYIDS
	 */
	public static final String SENDER_PARTY_IDS = "SenderPartyIds";

	/** 
	 * Message's Party List
	 * This item may used to store the combination of sender and receiver PARTYIDS
	 */
	public static final String RECEIVER_PARTY_IDS = "ReceiverPartyIds";

	
    /**
	 * Message's Sponosor's parytId
	 *This item is used to store the sponosr's (partner configuring the account on the sponsee site)
	 * independent of the sponsee's partyid for which the account is being managed. Used for 
	 * outbound interception support only.
	 */
	public static final String SENDER_SPONSOR_PARTY_ID = "SenderSponsorPartyId";

	/**
	 * The direction of the payload with respect to the reporting entity. This is
	 * used in delivery receipt for correlation.
	 */
	public static final String DIRECTION = "Direction";

	/** Mime type of a retrieved message's body part representing user content. */
	public static final String CONTENT_MIME_TYPE = "ContentMimeType";


	/** This is set on a mdn and it references the source payload (if tracking is enabled) */
	public static final String RESTART_ID = "RestartId";

	/** This is used to specify the HTTP quoted restart ID specificially for B2BI runtime */
	public static final String HTTP_RESTART_QUERY_HEADER = "HttpRestartQueryHeader";

	/** use to hold the quoted restart id from inbound http post transport interactions */
	public static final String QUOTE_HTTP_RESTART_ID = "QuoteHttpRestartId";

	/**
	 * SA Specific tag name for mime envelopes with mailto scheme used to embed the
	 * Subject header value
	 */
	public static final String SUBJECT_HEADER = "SubjectHeader";

	/**
	 * SA Specific tag name for mime envelopes with mailto scheme used to embed Cc
	 * recipients
	 */
	public static final String MAIL_TO_CC = "MailToCC";

	/** Exchange point event data document class. */
	public static final String DOCUMENT_CLASS = "DocumentClass";

	/** Exchange point event data document type. */
	public static final String DOCUMENT_TYPE = "DocumentType";

	/** Exchange point event data document type ID. */
	public static final String DOCUMENT_TYPE_ID = "DocumentTypeId";

	/** Exchange point transfer rejection status. */
	public static final String REJECTED = "Rejected";

	/** Exchange point transfer rejection reason. */
	@MetadataInfo(isSearchable=false)
	public static final String REJECTED_REASON = "RejectedReason";
	
	/**This is used to store the negative receipt message for the sender*/
	public static final String RECEIVER_REJECTED_REASON = "ReceiverRejectedReason";

	/** Exchange point business protocol (and action) name. */
	@MetadataInfo(isSearchable=false)
	public static final String BUSINESS_PROTOCOL = "BusinessProtocol";


	/**
	 * Use to hold the original message core id and can further be used to get to
	 * the original postings from which this thing is related to.
	 */
	public static final String REF_TO_MESSAGE_CORE_ID = "RefToMessageCoreId";

    /** to hold the JMS reference value when native file is ref'd instead of newly composed payload */
    public static final String JMS_FILE_REFERENCE = "JmsFileReference";

	/** will be used by producers to indicate the encoding of the file */
	public static final String JMS_CHARSET = "JmsCharset";

    /** JMS queue destination override string */
    public static final String JMS_QUEUE_NAME_OVERRIDE = "JmsDestOverrideQueueName";

    /** JMS Message ID as assigned and returned by JMS broker */
    public static final String JMS_UNIQUE_MESSAGE_ID = "JMS_UniqueMessageID";

	/**
	 * Exchange point business protocol version (and action) name. This is used by
	 * reliableNotificationHandler and User Decider feature. It should be the
	 * numeric format x.y.z If this value is GT 1.1 then linked type... etc if less
	 * than 1.1 then it results in another instlinked to ack delivery receipt
	 **/
	@MetadataInfo(isSearchable=false)
	public static final String BUSINESS_PROTOCOL_VERSION = "BusinessProtocolVersion";

	/**
	 * Contains unpackaged business protocol name. Unpackaged business protocol is
	 * the named based business protocol prior to packaging. Set with redirected
	 * service. Actions may use this but the main site Exchange point event is
	 * defined by the header's setting.
	 **/
	public static final String UNPACKAGED_BUSINESS_PROTOCOL = "UnpackagedBusinessProtocol";

	/**
	 * Contains unpackaged business protocol MESSAGE_ID. Unpackaged business protocol is
	 * the named based business protocol prior to packaging. Set with redirected
	 * service. Actions may use this but the main site Exchange point event is
	 * defined by the header's setting.
	 **/
	public static final String UNPACKAGED_MESSAGE_ID = "UnpackagedMessageId";
	
	/**
	 * Contains unpackaged business protocol version. Unpackaged business protocol
	 * is the named based business protocol version prior to packaging. Set with
	 * redirected service. Actions may use this but the main site Exchange point
	 * event is defined by the header's setting.
	 **/
	public static final String UNPACKAGED_BUSINESS_PROTOCOL_VERSION = "UnpackagedBusinessProtocolVersion";

	/**
	 * Packaged information, and these values will be used to discriminate the
	 * actual packaged payload being interchange between computers
	 */
	public static final String PACKAGED_BUSINESS_PROTOCOL = "PackagedBusinessProtocol";

	/**
	 * Packaged information, and these values will be used to discriminate the
	 * actual packaged payload being interchange between computers
	 */
	public static final String PACKAGED_MESSAGE_ID = "PackagedMessageId";

	/**
	 * Packaged information, and these values will be used to discriminate the
	 * actual packaged payload being interchange between computers
	 */
	public static final String PACKAGED_BUSINESS_PROTOCOL_VERSION = "PackagedBusinessProtocolVersion";

	/**
	 * This is an encoded list containing both exchangePointID and friendly name
	 * what is the PaketOID conuming
	 */
	@MetadataInfo(isSearchable=false)
	public static final String CONSUMPTION_EXCHANGEPOINT_ID = "ConsumptionExchangePointId";

	/** Synchronous dispatch correlation. */
	public static final String SYNCHRONOUS_RESPONSE_RESTID = "SynchronousResponseRestId";

	/** Maximum retries that were configured for the current transport or particular message. */
	public static final String MAX_RETRIES = "MaxRetries";

	/** Indicates current retry number. */
	public static final String NEXT_RETRY_NUM = "NextRetryNum";

	/** Indicates time when the next retry will be done. */
	@MetadataInfo(dateType=MetadataValueType.Type.Date)
	public static final String NEXT_RETRY_TIME = "NextRetryTime";

	/** Indicates current payload to be restart(true) or init(false) in a send resource. */
	public static final String IS_RESTART = "IsRestart";

	/** Marks this user posting as a container/parent of other payloads */
	public static final String IS_PARENT_PAYLOAD = "IsParentPayload";

	/** Marks this user posting as a part of a larger container (or parent) of other payloads */
	public static final String IS_CHILD_PAYLOAD = "IsChildPayload";

	/** EDI interchange control id */
	public static final String EDI_CONTROL_ID = "EdiControlId";

	/**
	 * The varous EDIINT items Note: review EDI interceptor before adding, deleting
	 * or changing, need to preserve EDI items
	 */
	public static final String EDI_IS_MDN = "ediint.IsMDN";
	/** EDI document type. */
	public static final String EDI_DOCUMENT_TYPE = "ediint.DocumentType";
	/** EDI document version. */
	public static final String EDI_DOCUMENT_VERSION = "ediint.DocumentVersion";
	/** EDI purchase order date. */
	public static final String EDI_PURCHASE_ORDER_DATE = "ediint.PODate";

	/** This item prohibots ReRouting */
	public static final String REROUTING_NOT_ALLOWED = "DoNotReroute";

	/* MQ related values - READ ME!!!:
	 
	        These are used in the pullmanager and eventually are passed in as delivery params when the ACL picks up the message.
	        The JMS policy parses these data out and will assign them to the outbound queues.
	        The MQ policy parses these data out and will set the message descriptor and also will looks for ROUTING_ID to do dynamic queue lookup

	 */

	// MQSeries Correlation ID - setting this should imply a response
	public static final String MQSERIES_CORRELATION_ID = "MQCorrelationID";
	// Message id - client set, the Sentinel queue subsystem needs to be able to parse this in to 24 hex digits
	public static final String MQSERIES_MESSAGE_ID = "MQMessageID";
	// Reply to Q Information
	public static final String MQSERIES_REPLY_TO_QUEUE_NAME_ID = "MQReplyToQueueName";
	// Expiry Time (0 or no set implies that messages can live for ever or as long as broker system allows )
	public static final String MQSERIES_EXPIRY = "MQExpiry";
	// Priority
	public static final String MQSERIES_PRIORITY = "MQPriority";
	// Destination Queue Override (used by MDN JMS support) - this will ensure that no routing table is used for locating the queue target
	public static final String MQ_SERIES_QUEUE_NAME_OVERRIDE = "MQDestOverrideQueueName";

	/** SSP Specific Dispatch mode tag. Used when Payloads are to be Routed only - not Sentinel submitted. */
	public static final String DO_NOT_SUBMIT2TX = "DoNotSubmit2Tx";
	/** Message expire time */
	@MetadataInfo(dateType=MetadataValueType.Type.Date)
	public static final String EXPIRATION_TIME = "ExpirationTime";
	/** Minimum message expire time - used for test */
	@MetadataInfo(dateType=MetadataValueType.Type.Date)
	public static final String EXPIRATION_TIME_MINIMUM = "MinimumExpirationTime";

	/** To skip the message validation, this set in Rest manager/RestController */
	public static final String SKIP_MESSAGE_VALIDATION = "SkipMessageValidation";

	/** For Sentinel to Sentinel protocol */
	public static final String PEER_MESSAGE_IS_QUERY = "PeerMessageIsQuery";

	/** For Sentinel to Sentinel protocol */
	public static final String PEER_MESSAGE_IS_RESPONSE = "PeerMessageIsResponse";
	/**
	 * This is a third peer flag beside the query and response flags above. It is a separate key,
	 * so setting it does not clear them.
	 */
	public static final String PEER_MESSAGE_IS_PING = "PeerMessageIsPing";
	public static final String PEER_ANNOTATION = "PeerAnnotation";

	/**
	 * This is a separate key from PEER_ANNOTATION. A value set under one is never returned for the
	 * other.
	 */
	public static final String USER_ANNOTATION = "UserAnnotation";

	/* EBXML Delivery tags */
	/** Indicates the value of cycleId, when evenths are generated inside the message */
	public static final String INTERNAL_CYCLE_ID_VALUE = "SentinelCycleIdValue";
	/**
	 * The stored key starts with "Sentinel", not "Internal", like the other INTERNAL_CYCLE_ID_*
	 * literals.
	 */
	public static final String INTERNAL_CYCLE_ID_HASHED_VALUE = "SentinelCycleIdHashedValue";
	/** Indicates the connection toURI when the payload is EBXML */
	public static final String INTERNAL_CYCLE_ID_TO_NAME = "SentinelCycleIdTOName";

	/** Indicates the value of cycleId, when evenths are generated outside the message */
	public static final String EXTERNAL_CYCLE_ID_VALUE = "ExternalCycleIdValue";
	/** Indicates the connection toURI when the payload is EBXML */
	public static final String EXTERNAL_CYCLE_ID_TO_NAME = "ExternalCycleIdTOName";


    /** Used for webform based posts application reporting, may be used with names and/or IDs - but making a decision to use URL
     * instead of ID in order to offer persistent delivery, regardless of ioID or name changes
	 */
	public static final String WEBFORM_APP_NAME = "FormPostAppName";
	/**
	 * The stored key uses the prefix "FormPost", not "Webform". Per the comment above, the URL is
	 * kept rather than an ID.
	 */
	public static final String WEBFORM_APP_URL = "FormPostUrl";

	/** This is used to select a BPL when the payload to transmit arrives as ANd_ */
	public static final String PREFERRED_BUSINESS_PROTOCOL = "PreferredBusinessProtocol";

	/**
	 * Instead of embeding full metadata block into archive link,
	 * MMD is set in an attribute instead. This top level attribute requires a
	 * special key value.
	 */
	public static final String MMD_EMBED_PAYLOAD = "MmdEmbedPayload";

	/**This is used to set the 'Duplicate' key which is used in b2bEdiint */
	public static final String EDI_DUPLICATE_PAYLOAD = "ediDuplicatePayload";

	/** 
	 * MVP feature  - these tags are used by the CHRA 
	 * */
	@ListType(values={"FIXED_BINARY", "VARIABLE_BINARY", "FIXED_TEXT", "VARIABLE_TEXT", "OCTET_STREAM"})
	public static final String VIRTUAL_FILE_RECORD_FORMAT = "VirtualFileRecordFormat";

	/** MVP feature  - this tag is used by the CHRA */
	@IntegerType
	public static final String VIRTUAL_FILE_RECORD_LENGTH = "VirtualFileRecordLength";
	
	/** MVP feature  - this tag is used by the CHRA */
	@HexaType
	@MetadataInfo(dateType=MetadataValueType.Type.Hexadecimal)
	public static final String VIRTUAL_FILE_PADDING_CHAR = "VirtualFilePaddingChar";

	/** MVP feature  - this tag is used by the CHRA */
	@ListType(values={"ASCII", "EBCDIC"},isEditable=true)
	public static final String VIRTUAL_FILE_CHARSET = "VirtualFileCharSet";
    
    /**
     * It allows the same five values as VIRTUAL_FILE_RECORD_FORMAT. The two lists are written out
     * separately, so a change to one does not reach the other.
     */
    @ListType(values={"FIXED_BINARY", "VARIABLE_BINARY", "FIXED_TEXT", "VARIABLE_TEXT", "OCTET_STREAM"})
    public static final String LOCAL_FILE_RECORD_FORMAT = "LocalFileRecordFormat";
    
	/**
	 * It is integer-typed like VIRTUAL_FILE_RECORD_LENGTH.
	 */
	@IntegerType
	public static final String LOCAL_FILE_RECORD_LENGTH = "LocalFileRecordLength";
    
	@HexaType
	@MetadataInfo(dateType=MetadataValueType.Type.Hexadecimal)
	public static final String LOCAL_FILE_PADDING_CHAR = "LocalFilePaddingChar";
    
	/**
	 * isEditable=true is set here, as on VIRTUAL_FILE_CHARSET, but not on the record format lists.
	 */
	@ListType(values={"ASCII", "EBCDIC"},isEditable=true)
	public static final String LOCAL_FILE_CHARSET = "LocalFileCharSet";
    
	/** MVP feature  - this tag is used by the CHRA */
	public static final String VIRTUAL_FILE_USER_DATA = "VirtualFileUserData";

	/** Channel jobs, this is used to prevent re-entrancy in removal stage */
    public static final String RECORD_TRANSFORMATION_ATTEMPTED = "RecordTransformationAttempted";

    /** Attributes XML template for inbound messages */
    public static final String MESSAGE_ATTRIBUTES_TEMPLATE_IN = "message.attributes.template.in";

    /** Attributes XML template for outbound messages */

    public static final String MESSAGE_ATTRIBUTES_TEMPLATE_OUT = "message.attributes.template.out";

    /** This is used to store a bulk of metadata which are read into the JvM from a config file */
    public static final String METADATA_OVERRIDE_KEY = "MetadataOverride";

    /**
     * Used to indicate the message can't be pick up until  the content is ready
     */
    public static final String MESSAGE_HOLD_FOR_PICKUP = "message.holdForPickup";
    /**
     * These keys are distinct from SENDER_ROUTING_ID and RECEIVER_ROUTING_ID. Setting one does not
     * set the plain routing id.
     */
    public static final String ENHANCED_SENDER_ROUTING_ID = "EnhancedSenderRoutingId"; 
    public static final String ENHANCED_RECEIVER_ROUTING_ID = "EnhancedReceiverRoutingId";
    /**
     * Both flags are set explicitly to false, so this key is neither shown nor searchable.
     */
    @MetadataInfo(isUiDisplayable=false,isSearchable=false)
    public static final String WEBTRADER_CN_BACKUP_ALLOWED = "WebtraderCnBackupAllowed";
    /**
     * The key spells "WebTrader" with a capital T, while the key above uses "Webtrader". Lookups
     * are case-sensitive, so the spellings must match exactly.
     */
    public static final String SENT_BY_WEBTRADER = "SentByWebTrader";
    /**
     * Used to indicate the message is on hold. The message will not be processed by the retry service if 
     * this attribute is set.
     */
    public static final String MESSAGE_WAIT_UPDATE = "message.waitUpdate";

    /** The reason the message is on MESSAGE_WAIT_UPDATE. */
    public static final String MESSAGE_WAIT_UPDATE_REASON = "message.waitUpdateReason";   
    
    /** Holds cXML user agent (used for certification). */
    public static final String USER_AGENT = "UserAgent";
    /** The CxmlTransactionType **/
	public static final String CXML_TRANSACTION_TYPE = "CxmlTransactionType";
	/**
	 * The key is just "Action". Any other metadata named "Action" occupies the same single slot in
	 * a MetadataMap.
	 */
	public static final String ACTION_TYPE = "Action";

    /**
     * Used to temporarily store the previous value of the MESSAGE_WAIT_UPDATE tag in case the the reason needs to be
     * restored to its original value.
     */
    public static final String PREVIOUS_STATE = "PreviousState";
    
    /**
     * to selectively enable or disable reliable message processing
     */

    public static final String COMMUNITY_MESSAGE_DELIVERY = "CommunityMessageDelivery";
	/**
	 * The key literal matches the constant name in camel case, "GroupPayloadsForB2Bi".
	 */
	public static final String GROUP_PAYLOADS_FOR_B2BI = "GroupPayloadsForB2Bi";
	
	/**
	 * This is the original filename use for the inbound connection from Sentinel ,for example FTP ,Http proxy connection 
	 * 
	 **/

	@MetadataInfo(isSearchable=false)
	public static final String INBOUND_FILENAME = "InboundFileName";
	
	/**
	 * The key spells "FileName" with a capital N, while CONSUMPTION_FILENAME_EXTENSION uses
	 * "Filename".
	 */
	@MetadataInfo(isSearchable=false)
	public static final String INBOUND_FILENAME_EXTENSION = "InboundFileNameExtension";

    public static final String B2BI_OPERATION = "B2BiOperation";
    
    /**
     * The stored key says "ServerToApp", not "ConnectorToApp".
     */
    public static final String B2BI_CONNECTOR_TO_APP_DELIVERY = "B2BiServerToAppDelivery";
    
    public static final String B2BI_CONSUMED_SECURITY = "B2BiConsumedSecurity";
    
    /**
     * The key capitalises "TimeStamp".
     */
    public static final String B2BI_CONSUMPTION_TIMESTAMP = "B2BiConsumptionTimeStamp";

    /**
     * The key is "Loggerid", with a lower-case "id" and no "B2Bi" prefix.
     */
    public static final String B2BI_LOGGER_ID = "Loggerid";
    /**
     *  This is used to override post connection delivery An 
     *  example would be the existing FTP match delivery, which is set with the connection. 
     *  However when used differently such as for Rest Comands, this delivery needs to be handled differently
     */
    public static final String OVERRIDE_TRANSPORT_DELIVERY = "OverrideTransportDelivery";

	/** Set on a message when receiving or sending to identify a group */
	public static final String SEQUENCE_ID = "SequenceId";
	
	/** Set on a message to hold prior sequence group id */
	public static final String SEQUENCE_ID_PREVIOUS = "PreviousSequenceId";

	/** Set on a message when receiving or sending a group */
	@MetadataInfo(isSearchable=false)
	public static final String SEQUENCE_NUMBER = "SequenceNumber";

	/** Set on a message to hold prior group seq number */
	@MetadataInfo(isSearchable=false)
	public static final String SEQUENCE_NUMBER_PREVIOUS = "PreviousSequenceNumber";

	/** Set on a message when receiving or sending a group */
	@MetadataInfo(isSearchable=false)
	public static final String SEQUENCE_TIMEOUT = "SequenceTimeout";

	/** The document service name */
	public static final String DOCUMENT_SERVICE_NAME = "DocumentServiceName";

    /** The Exchage Point through which this payload was receiverd */
	@MetadataInfo(isUiDisplayable=false,isSearchable=false)
    public static final String SENDER_SERVER_EXCHANGE_POINT = "SenderServerExchangePoint";

	/** The COREID of a linked message that references this message */
	public static final String CHILD_TO_MESSAGE_CORE_ID = "ChildToMessageCoreId";

	/** This value is set on the copied message from b2cid when set in the dispatchDetails */
	@MetadataInfo(isSearchable=false,isUiDisplayable=false)
	public static final String B2BI_COPIED_MESSAGE = "B2BiCopiedMessage";

	/** This value is set on messages when they are waiting to be pulled by the Communications Hub connector */
	@MetadataInfo(isSearchable=true,isUiDisplayable=true)
	public static final String WAIT_FOR_PULL = "message.WaitForPull";
	/** This value is set with the maximum number of rewind attempts the connector must/can use */
	@MetadataInfo(isSearchable=false, isUiDisplayable=true)
	public static final String WAIT_FOR_PULL_MAX_REWIND_ATTEMPTS = "message.WaitForPull.MaxRewindAttempts";


	/** This value is set with the number of times the Communications Hub connector has tried to issue a rewind command */
	@MetadataInfo(isSearchable=false, isUiDisplayable=true)
	public static final String WAIT_FOR_PULL_REWIND_ATTEMPTS = "message.WaitForPull.RewindAttempts";

	/** This value is set in an outbound message used to hold the error mesage and CoreID that may be used as the source <error> returned in a negative ticket */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String MESSAGE_RESENDS_EXHAUSTED_OVERRIDE = "MessageResendsExhaustedErrorMessageOverride";

	/** This value is set on an outbound message used to be coveted into a colon separated list of dependencies that are forced to dead letter queue in tandem */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String MESSAGE_RESENDS_REJECT_LINKED_CORE_ID_LIST = "MessageResendsRejectLinkedCoreIDList";

	/** This value is set in an inbound message used to hold the error mesage and CoreID that may be used as the source <error> returned in a negative ticket */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String LINKED_MESSAGE_RESENDS_EXHAUSTED_OVERRIDE = "LinkedMessageResendsExhaustedOverride";


	/**
	 * This value is set in an outbound message to indicate that this message will kill an inbound receiving ErrorResponse message 
	 * The value holds an idstring that imple receiving in same resource cycle
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String LINKED_MESSAGE_REJECT_ON_RESEND_ERROR = "LinkedMessageRejectOnResendErrorMessage";


	/**
	 * This value is set in an inbound message to indicate that this message will kill an outbound resend error message
	 * The value holds an idstring that imple sending in same resource cycle
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String MESSAGE_REJECT_ON_RESEND_ERROR = "MessageRejectOnResendErrorMessage";

	/**
	 * This value is set in an inbound message to indicate that the inbound intercept action processing will break the current 
	 * actions loop node and force a retry - but only if this is the first thime its entering ActionTree
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String MESSAGE_ACTION_TREE_RESTART_NODE = "ExecuteActionTreeRestartNode";

	/**
	 * This value is set in an inbound message to indicate that the inbound intercept action processing will break the node
	 * of any execute action tree instances that are marked to be directing flow to the interceptor (word restart)
	 * payload that first get it gets to set this value
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String MESSAGE_ACTION_TREE_RESTART_NODE_TRIGGERED = "TriggeredExecuteActionTreeRestartNode";

	/**
	 * use to embed the linked (container) user message coreid (used by MDN answer) and used specifically for non split messages?
	 * Can now use COREID to put on outbound, and reference accordingly by inbound payload accordingly
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String LINKED_RESPONSE_MESSAGE_REF = "LinkedUserMessageOID";
	
	/** This value is set on an inbound message to indicate that the site should abandon the receivers act by force closing 
	 * the connection after the content is persisted and integrited with the database */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String CLOSE_REJECTED_RECEIPT_CONNECTION_OVERRIDE = "CloseRejectedReceiptConnectionOverride";

	
	/** holds value used for max sending items per connection resource, set on send request*/
	@MetadataInfo(isUiDisplayable=true, isSearchable=true)
	public static final String MESSAGE_POLLING_CYCLE_MAX_REQUESTS = "PollingCycleMaximumRequests";
	
	/** holds count on number of excuted operations per send request cycle*/
	@MetadataInfo(isUiDisplayable=true, isSearchable=true)
	public static final String MESSAGE_POLLING_CYCLE_EXECUTED_REQUESTS = "PollingCycleExecutedRequests";
	

	/** ID assigned to the resource and ACL that can be used to identify</br>
	 *  the working unit of resources that are used to manage/acquire</br>
	 *  polling cycles / negotiation may proceeed with an 
	 *  id that can be used to </br>
	*/
	@MetadataInfo(isUiDisplayable=true, isSearchable=true)
	public static final String MESSAGE_POLLING_CYCLE_ID = "PollingCycleRequestsId";
		
	/** Used when the actual execute resource is acquiring it's own custom</br>
	 *  exchange name - example Sentinel Consume and ack manual 
	 *  */
	@MetadataInfo(isUiDisplayable=false, isSearchable=true)
	public static final String MESSAGE_POLLING_CYCLE_EXCHANGE_NAME = "PollingCycleRequestsExchange";
	
	/** The itent with setting this tag is to allow Communications Hub to point to the</br>
	 * new property driven builder polling model. This must resolve to a class</br>
	 * that impls ExchangePointPollingRequestBuilder. Only those classes that</br>
	 * correctly override IGNORE_REQUEST should look for this.</br>
	*/
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String MESSAGE_POLLING_BUILDER_CLASS = "PollingCycleRequestBuilderClass";

	/**
	 * It is hidden from the UI and not searchable, like the other internal flags below it.
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String ACCEPT_RESPONSE_WITHOUT_PRODUCED_STATE ="AcceptResponseWithoutProducedState";
	
	/** When an outbound payload is rejected due to a connection negative response, the linked instlinked
	 * or synchronous user response is gagged and delivers the rejection reason to the user via the following tag
	 */
	@MetadataInfo(isUiDisplayable=false, isSearchable=false)
	public static final String NEGATIVE_RESPONSE_REASON = "NegativeResponseReason";

}
