/*
 * Defines string keys under which ebXML message details are stored as metadata entries, adding to
 * the keys inherited from WebServicesMetadataDictionary. Some keys are bare header names such as
 * MessageId, ConversationId and Action. Others start with "ebXML." and cover signal types, payload
 * schema details, errors, message partition channels and message fragments. Two keys carry
 * MetadataInfo annotations marking them neither displayable nor searchable.
 */
package com.elronor.webservices.collaboration.ebxml;

import com.elronor.collaboration.annotations.MetadataInfo;
import com.elronor.webservices.collaboration.WebServicesMetadataDictionary;

/**
 * EbxmlMetadataDictionary maintains a dictionary of keys that can be
 * used to populate the metadata tables for additional information not captured
 * within the CPA.
 */
public interface EbxmlMetadataDictionary extends WebServicesMetadataDictionary
{
	//Metadata Values
	public static final String EBXML_MESSAGE_ID = "MessageId";
	/**
	 * The keys from MessageId through AckSignatureRequested are bare names with no "ebXML."
	 * prefix; a lookup must use the exact, case-sensitive string.
	 */
	public static final String EBXML_REF_TO_MESSAGE_ID = "RefToMessageId";
	public static final String EBXML_CONVERSATION_ID = "ConversationId";
	public static final String EBXML_CPA_ID = "CPAId";
	public static final String EBXML_DUPLICATE_ELIMINATION = "DuplicateElimination";
	public static final String EBXML_SYNC_REPLY = "SyncReply";
	public static final String EBXML_TIME_TO_LIVE = "TimeToLive";
	public static final String EBXML_FROM_ROLE = "FromRole";
	public static final String EBXML_TO_ROLE = "ToRole";
	public static final String EBXML_PROCESS_SPEC_UUID = "ProcessSpecUUID";
	public static final String EBXML_PROCESS_SPEC_NAME = "ProcessSpecName";
	public static final String EBXML_SERVICE = "Service";
	public static final String EBXML_SERVICE_TYPE = "ServiceType";
	public static final String EBXML_ACTION = "Action";
	public static final String EBXML_ACK_REQUESTED = "AckRequested";
	public static final String EBXML_ACK_SIGNATURE_REQUESTED = "AckSignatureRequested";
	public static final String EBXML_DIGEST_ALG = "ebXML.DigestAlgorithm";
	/**
	 * EBXML_MSH_SIGNAL_ACTION holds "ebXML.SignalType", while EBXML_MSH_SIGNAL_TYPE holds
	 * "ebXML.MshSignalType", so despite their similar names the two constants are different keys.
	 */
	public static final String EBXML_MSH_SIGNAL_ACTION = "ebXML.SignalType";
	public static final String EBXML_ACK = "ebXML.Ack";
	public static final String EBXML_ERROR = "ebXML.Error";
	public static final String EBXML_FAULT = "ebXML.Fault";
	public static final String EBXML_PING = "ebXML.Ping";
	public static final String EBXML_PONG = "ebXML.Pong";
	public static final String EBXML_STATUS_REQUEST = "ebXML.StatusRequest";
	public static final String EBXML_STATUS_RESPONSE = "ebXML.StatusResponse";
	public static final String EBXML_STATUS_RESPONSE_REF_TO_MSG_ID = "ebXML.StatusResponse.RefToMsgId";
	public static final String EBXML_IS_SYNC_RESPONSE = "ebXML.IsSyncResponse";
	public static final String EBXML_RECEIPT = "ebXML.Receipt";
	public static final String EBXML_PULL_REQUEST = "ebXML.PullRequest";
	public static final String EBXML_MSG_SIGNING_REQUESTED = "ebXML.SigningRequested";
	public static final String EBXML_MSG_ENCRYPTION_REQUESTED = "ebXML.EncryptionRequested";
	public static final String EBXML_RECEIVE_ACTION = "ebXML.ReceiveAction";
	public static final String EBXML_MSH_SIGNAL_TYPE = "ebXML.MshSignalType";
	public static final String EBXML_ASYNC_MSH_SIGNAL = "ebXML.AsyncMshSignal";
	public static final String EBXML_SYNC_MSH_SIGNAL = "ebXML.SyncMshSignal";
	public static final String EBXML_PAYLOAD_SCHEMA_LOCATION = "ebXML.Payload.SchemaLocation";
	public static final String EBXML_PAYLOAD_SCHEMA_NAMESPACE = "ebXML.Payload.SchemaNamespace";
	public static final String EBXML_PAYLOAD_SCHEMA_VERSION = "ebXML.Payload.SchemaVersion";
	public static final String EBXML_PAYLOAD_DESCRIPTION = "ebXML.Payload.Description";
	public static final String EBXML_PAYLOAD_DESCRIPTION_LANG = "ebXML.Payload.DescriptionLang";
	public static final String EBXML_PART_PROPERTY = "ebXML.Payload.PartProperty";
	/**
	 * The prefix ends in a dot so that a property name can be appended to it; for example,
	 * appending "Priority" gives "ebXML.MessageProperty.Priority".
	 */
	public static final String EBXML_MESSAGE_PROPERTY_METADATA_PREFIX = "ebXML.MessageProperty.";
	/**
	 * These three keys describe the content format and use bare names like the header keys, not
	 * the "ebXML." prefix.
	 */
	public static final String IS_STAR_BOD = "IsStarBOD";
	public static final String IS_HL7 = "IsHl7";
	public static final String HL7_VERSION = "Hl7Version";
	public static final String EBXML_AGREEMENT_REF = "ebXML.AgreementRef";
	public static final String EBXML_AGREEMENT_REF_TYPE = "ebXML.AgreementRefType";
	public static final String EBXML_PMODE_ID = "ebXML.PModeId";
	public static final String EBXML_MESSAGE_PARTITION_CHANNEL = "ebXML.MessagePartitionChannel";
	
	/**
	 * The annotation applies only to the constant directly below it, so each of the two hidden
	 * keys carries its own copy.
	 */
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	public static final String EBXML_MESSAGE_PARTITION_CHANNEL_LINKED_EXCHANGE_POINT = "ebXML.MessagePartitionChannel.linkedEP";
	
	@MetadataInfo(isUiDisplayable = false, isSearchable = false)
	public static final String EBXML_MESSAGE_INFO_TIMESTAMP = "ebXML.MessageInfo.Timestamp";
	
	/**
	 * Each error detail key extends the EBXML_ERROR string with a further segment, such as
	 * "ebXML.Error" plus ".Code".
	 */
	public static final String EBXML_ERROR_CODE = "ebXML.Error.Code";
	public static final String EBXML_ERROR_CATEGORY = "ebXML.Error.Category";
	public static final String EBXML_ERROR_SEVERITY = "ebXML.Error.Severity";
	public static final String EBXML_ERROR_DESCRIPTION = "ebXML.Error.Description";
	public static final String EBXML_ERROR_SHORT_DESCRIPTION = "ebXML.Error.ShortDescription";
	public static final String EBXML_ERROR_DETAIL = "ebXML.Error.Detail";
	/**
	 * The grouping and splitting keys use bare names, while the fragment count, fragment number
	 * and message size keys below them carry the "ebXML." prefix.
	 */
	public static final String EBXML_GROUP_ID = "GroupId";
	public static final String EBXML_SPLIT_MESSAGE = "SplitMessage";
	public static final String EBXML_FRAGMENT_SIZE = "FragmentSize";
	public static final String EBXML_SPLIT_COMPRESSION_ALGORITHM = "SplitCompressionAlgorithm";
	public static final String EBXML_SPLIT_COMPRESSED_MESSAGE_SIZE = "SplitCompressedMessageSize";
	public static final String EBXML_FRAGMENT_COUNT = "ebXML.FragmentCount";
	public static final String EBXML_FRAGMENT_NUM = "ebXML.FragmentNum";
	public static final String EBXML_MESSAGE_SIZE = "ebXML.MessageSize";

	/**
	 * The keys under "ebXML.Fragment." all carry the word Source and hold values of the message
	 * that was split into fragments.
	 */
	public static final String EBXML_MF_SOURCE_CONTENT_TYPE = "ebXML.Fragment.SourceContentType";
	public static final String EBXML_MF_SOURCE_BOUNDARY = "ebXML.Fragment.SourceBoundary";
	public static final String EBXML_MF_SOURCE_TYPE = "ebXML.Fragment.SourceType";
	public static final String EBXML_MF_SOURCE_START = "ebXML.Fragment.SourceStart";
	public static final String EBXML_MF_SOURCE_START_INFO = "ebXML.Fragment.SourceStartInfo";
	public static final String EBXML_MF_SOURCE_ACTION = "ebXML.Fragment.SourceAction";
	public static final String EBXML_MF_SOURCE_MESSAGE_SIZE = "ebXML.Fragment.SourceMessageSize";
	

}
