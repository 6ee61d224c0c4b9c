/*
 * Defines the property names for one kind of tracked object in the sentinel monitoring package.
 * Each name string is paired with a SentinelDataType that says how its value is typed. All the
 * names are gathered into one static list. The list starts with names common to tracked objects,
 * then adds this object's own names, and callers receive it only as an unmodifiable view. Each
 * instance also carries one mutable flag recording whether filtering lets it be sent; the flag
 * starts true and changes only through its setter. Nothing in the code links a name to its type
 * apart from the pattern of constant names.
 */
package com.elronor.monitoring.sentinel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends SystemTrackedObject, but this body calls none of its members. What the class adds is
 * static name and type metadata plus the filter flag, so building an instance does no work beyond
 * an optional debug log line.
 */
public class XfbTransferTrackedObject extends SystemTrackedObject {
    /**
     * One log4j logger shared by all instances of this class; only the constructor's debug message
     * uses it.
     */
    private static final Logger logger = Logger.getLogger(XfbTransferTrackedObject.class);

    /**
     * Value of this tracked object's name. It is also appended to trackedObjectList as an entry,
     * so a contains check for this exact string against that list succeeds.
     */
    public static final String THIS_TRACKED_OBJECT_NAME = "XFBTransfer";
    /**
     * Version value paired with the name above. It is likewise appended to trackedObjectList, so
     * changing this string changes the list contents as well as the reported version.
     */
    public static final String THIS_TRACKED_OBJECT_VERSION = "3.8";
    
    // Constants for property names.
    public static final String ACK_DATE = "ACKDATE";
     /**
      * Naming pattern used throughout: each String property constant is followed by a
      * SentinelDataType constant with the same name plus _TYPE. Dates and times are split into two
      * properties, one typed DATE and one typed TIME. Here that gives ACKDATE and ACKTIME, and the
      * same split applies to creation, earliest, latest, end, start, send and request creation. A
      * caller that needs a full point in time must read both halves.
      */
     public static final SentinelDataType ACK_DATE_TYPE = SentinelDataType.DATE;
    public static final String ACK_TIME = "ACKTIME";
     /**
      * TIME half of the ACKDATE/ACKTIME pair; the shared ACK prefix is the only thing tying the
      * two halves together.
      */
     public static final SentinelDataType ACK_TIME_TYPE = SentinelDataType.TIME;
    public static final String APPLICATION = "APPLICATION";
     /**
      * VARIABLE_STRING is the type used for most text and identifier properties in this class.
      * FIXED_STRING is used only for a small set of code-like fields, starting with COMMANDTYPE
      * below.
      */
     public static final SentinelDataType APPLICATION_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String BLOCK_SIZE = "BLOCKSIZE";
     /**
      * LONG marks numeric properties. Block size, file size, key length and position, priority,
      * record number and size, retry counts, sequence number, transmission duration and
      * transmitted bytes all use it, so values stored under these names are whole numbers, not
      * text.
      */
     public static final SentinelDataType BLOCK_SIZE_TYPE = SentinelDataType.LONG;
    public static final String CIPH_ENTITY_OBJECT_ID = "CIPHENTITYOBJECTID";
     public static final SentinelDataType CIPH_ENTITY_OBJECT_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String CIPH_ENTITY_OBJECT_TYPE = "CIPHENTITYOBJECTTYPE";
     public static final SentinelDataType CIPH_ENTITY_OBJECT_TYPE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String COMMAND_TYPE = "COMMANDTYPE";
     /**
      * The FIXED_STRING properties in this class are COMMANDTYPE, COMPRESSION, DIRECTION,
      * ISPERMANENT, ISSERVER, ISSSL, REQUESTTYPE, SSLAUTH and TRANSFERTYPE; every other
      * non-numeric, non-date property is VARIABLE_STRING.
      */
     public static final SentinelDataType COMMAND_TYPE_TYPE = SentinelDataType.FIXED_STRING;
    public static final String COMPRESSION = "COMPRESSION";
     public static final SentinelDataType COMPRESSION_TYPE = SentinelDataType.FIXED_STRING;
    public static final String CREATION_DATE = "CREATIONDATE";
     public static final SentinelDataType CREATION_DATE_TYPE = SentinelDataType.DATE;
    public static final String CREATION_TIME = "CREATIONTIME";
     public static final SentinelDataType CREATION_TIME_TYPE = SentinelDataType.TIME;
    public static final String DELIVERY_EXCHANGE = "DELIVERYEXCHANGE";
     public static final SentinelDataType DELIVERY_EXCHANGE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String DIRECTION = "DIRECTION";
     public static final SentinelDataType DIRECTION_TYPE = SentinelDataType.FIXED_STRING;
    public static final String DOCUMENT_TYPE = "DOCUMENTTYPE";
     public static final SentinelDataType DOCUMENT_TYPE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EARLIEST_DATE = "EARLIESTDATE";
     public static final SentinelDataType EARLIEST_DATE_TYPE = SentinelDataType.DATE;
    public static final String EARLIEST_TIME = "EARLIESTTIME";
     public static final SentinelDataType EARLIEST_TIME_TYPE = SentinelDataType.TIME;
    public static final String EBXML_ACTION = "EBXMLACTION";
     public static final SentinelDataType EBXML_ACTION_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_CONVERSATION_ID = "EBXMLCONVERSATIONID";
     public static final SentinelDataType EBXML_CONVERSATION_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_CPA_ID = "EBXMLCPAID";
     public static final SentinelDataType EBXML_CPA_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_FROM_ROLE = "EBXMLFROMROLE";
     public static final SentinelDataType EBXML_FROM_ROLE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_PROCESS_SPEC_UUID = "EBXMLPROCESSSPECUUID";
     public static final SentinelDataType EBXML_PROCESS_SPEC_UUID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_RECEIVER_PARTY_NAME = "EBXMLRECEIVERPARTYNAME";
     public static final SentinelDataType EBXML_RECEIVER_PARTY_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_RECEIVER_ROUTING_ID = "EBXMLRECEIVERROUTINGID";
     /**
      * Breaks the usual suffix. The plain name EBXML_RECEIVER_ROUTING_ID_TYPE is already taken by
      * the String constant on the next line, so this type constant ends in _TYPE_SENTINEL instead.
      * Code that forms a type constant's name by appending _TYPE would reach the property string
      * here, not this type.
      */
     public static final SentinelDataType EBXML_RECEIVER_ROUTING_ID_TYPE_SENTINEL = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_RECEIVER_ROUTING_ID_TYPE = "EBXMLRECEIVERROUTINGIDTYPE";
     /**
      * Type for the EBXMLRECEIVERROUTINGIDTYPE property. It carries the same _SENTINEL ending as
      * its partner above, so both receiver routing entries follow one scheme.
      */
     public static final SentinelDataType EBXML_RECEIVER_ROUTING_ID_TYPE_TYPE_SENTINEL = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_REF_TO_MESSAGE_CORE_ID = "EBXMLREFTOMESSAGECOREID";
     public static final SentinelDataType EBXML_REF_TO_MESSAGE_CORE_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_SENDER_PARTY_NAME = "EBXMLSENDERPARTYNAME";
     public static final SentinelDataType EBXML_SENDER_PARTY_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_SENDER_ROUTING_ID = "EBXMLSENDERROUTINGID";
     /**
      * Same clash as the receiver pair: EBXML_SENDER_ROUTING_ID_TYPE names the String property
      * below, so this type uses the _TYPE_SENTINEL ending.
      */
     public static final SentinelDataType EBXML_SENDER_ROUTING_ID_TYPE_SENTINEL = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_SENDER_ROUTING_ID_TYPE = "EBXMLSENDERROUTINGIDTYPE";
     public static final SentinelDataType EBXML_SENDER_ROUTING_ID_TYPE_TYPE_SENTINEL = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_SERVICE = "EBXMLSERVICE";
     /**
      * EBXML_SERVICE_TYPE is the String constant for the EBXMLSERVICETYPE property, so the type
      * for EBXMLSERVICE takes the _TYPE_SENTINEL ending to keep the two names apart.
      */
     public static final SentinelDataType EBXML_SERVICE_TYPE_SENTINEL = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_SERVICE_TYPE = "EBXMLSERVICETYPE";
     /**
      * Type for EBXMLSERVICETYPE, suffixed to match its partner above.
      */
     public static final SentinelDataType EBXML_SERVICE_TYPE_TYPE_SENTINEL = SentinelDataType.VARIABLE_STRING;
    public static final String EBXML_TO_ROLE = "EBXMLTOROLE";
     public static final SentinelDataType EBXML_TO_ROLE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String END_DATE = "ENDDATE";
     public static final SentinelDataType END_DATE_TYPE = SentinelDataType.DATE;
    public static final String END_TIME = "ENDTIME";
     public static final SentinelDataType END_TIME_TYPE = SentinelDataType.TIME;
    public static final String EOT_PROCEDURE = "EOTPROCEDURE";
     public static final SentinelDataType EOT_PROCEDURE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String FILE_NAME = "FILENAME";
     public static final SentinelDataType FILE_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String FILE_ORGANISATION = "FILEORGANISATION";
     public static final SentinelDataType FILE_ORGANISATION_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String FILE_SIZE = "FILESIZE";
     public static final SentinelDataType FILE_SIZE_TYPE = SentinelDataType.LONG;
    public static final String FILE_TYPE = "FILETYPE";
     public static final SentinelDataType FILE_TYPE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String FINAL_RECEIVER_ID = "FINALRECEIVERID";
     public static final SentinelDataType FINAL_RECEIVER_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String GROUP_ID = "GROUPID";
     public static final SentinelDataType GROUP_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String GROUP_NAME = "GROUPNAME";
     public static final SentinelDataType GROUP_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String ID_APPL = "IDAPPL";
     public static final SentinelDataType ID_APPL_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String INTEGRATION_DELIVERY = "INTEGRATIONDELIVERY";
     public static final SentinelDataType INTEGRATION_DELIVERY_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String INTEGRATION_PICKUP = "INTEGRATIONPICKUP";
     public static final SentinelDataType INTEGRATION_PICKUP_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String COMMUNITY_PICKUP = "COMMUNITYPICKUP";
     public static final SentinelDataType COMMUNITY_PICKUP_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String INTERNAL_CYCLE_ID = "INTERNALCYCLEID";
     /**
      * INTERNALCYCLEID is separate from the common CYCLEID entry in the list below; the two
      * strings differ, so both can be set.
      */
     public static final SentinelDataType INTERNAL_CYCLE_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String IS_PERMANENT = "ISPERMANENT";
     /**
      * The IS... flag properties are typed FIXED_STRING, like the other code-valued fields, so
      * flag values are held as short text rather than as LONG.
      */
     public static final SentinelDataType IS_PERMANENT_TYPE = SentinelDataType.FIXED_STRING;
    public static final String IS_SERVER = "ISSERVER";
     public static final SentinelDataType IS_SERVER_TYPE = SentinelDataType.FIXED_STRING;
    public static final String IS_SSL = "ISSSL";
     public static final SentinelDataType IS_SSL_TYPE = SentinelDataType.FIXED_STRING;
    public static final String IX_KEY_LENGTH = "IXKEYLENGTH";
     public static final SentinelDataType IX_KEY_LENGTH_TYPE = SentinelDataType.LONG;
    public static final String IX_KEY_POSITION = "IXKEYPOSITION";
     public static final SentinelDataType IX_KEY_POSITION_TYPE = SentinelDataType.LONG;
    public static final String LATEST_DATE = "LATESTDATE";
     public static final SentinelDataType LATEST_DATE_TYPE = SentinelDataType.DATE;
    public static final String LATEST_TIME = "LATESTTIME";
     public static final SentinelDataType LATEST_TIME_TYPE = SentinelDataType.TIME;
    public static final String LOCAL_ID = "LOCALID";
     public static final SentinelDataType LOCAL_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String LOCATION = "LOCATION";
     public static final SentinelDataType LOCATION_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String MACHINE = "MACHINE";
     public static final SentinelDataType MACHINE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String MONITOR = "MONITOR";
     public static final SentinelDataType MONITOR_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String MONITOR_VERSION = "MONITORVERSION";
     public static final SentinelDataType MONITOR_VERSION_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String ORIGINAL_SENDER_ID = "ORIGINALSENDERID";
     public static final SentinelDataType ORIGINAL_SENDER_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String POSITION_NUMBER = "POSITIONNUMBER";
     /**
      * Although named a number, POSITIONNUMBER is typed VARIABLE_STRING, unlike RECORDNUMBER and
      * SEQUENCENUMBER, which are LONG; its value is kept as text.
      */
     public static final SentinelDataType POSITION_NUMBER_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PRIORITY = "PRIORITY";
     /**
      * PRIORITY is typed LONG, so it is compared and stored as a whole number rather than as a
      * label.
      */
     public static final SentinelDataType PRIORITY_TYPE = SentinelDataType.LONG;
    public static final String PROTOCOL = "PROTOCOL";
     public static final SentinelDataType PROTOCOL_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PROTOCOL_FILE_LABEL = "PROTOCOLFILELABEL";
     public static final SentinelDataType PROTOCOL_FILE_LABEL_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PROTOCOL_FILE_NAME = "PROTOCOLFILENAME";
     public static final SentinelDataType PROTOCOL_FILE_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PROTOCOL_ID = "PROTOCOLID";
     public static final SentinelDataType PROTOCOL_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PROTOCOL_MESSAGE = "PROTOCOLMESSAGE";
     public static final SentinelDataType PROTOCOL_MESSAGE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PROTOCOL_PARAMETER = "PROTOCOLPARAMETER";
     public static final SentinelDataType PROTOCOL_PARAMETER_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String PROTOCOL_SELECT_PARAMETER = "PROTOCOLSELECTPARAMETER";
     public static final SentinelDataType PROTOCOL_SELECT_PARAMETER_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String R_APPL = "RAPPL";
     public static final SentinelDataType R_APPL_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String RECEIVER_ID = "RECEIVERID";
     public static final SentinelDataType RECEIVER_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String RECORD_FORMAT = "RECORDFORMAT";
     public static final SentinelDataType RECORD_FORMAT_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String RECORD_NUMBER = "RECORDNUMBER";
     public static final SentinelDataType RECORD_NUMBER_TYPE = SentinelDataType.LONG;
    public static final String RECORD_SIZE = "RECORDSIZE";
     public static final SentinelDataType RECORD_SIZE_TYPE = SentinelDataType.LONG;
    public static final String REQUEST_CREATION_DATE = "REQUESTCREATIONDATE";
     public static final SentinelDataType REQUEST_CREATION_DATE_TYPE = SentinelDataType.DATE;
    public static final String REQUEST_CREATION_TIME = "REQUESTCREATIONTIME";
     public static final SentinelDataType REQUEST_CREATION_TIME_TYPE = SentinelDataType.TIME;
    public static final String REQUEST_GROUP_ID = "REQUESTGROUPID";
     public static final SentinelDataType REQUEST_GROUP_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String REQUEST_JOB_NAME = "REQUESTJOBNAME";
     public static final SentinelDataType REQUEST_JOB_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String REQUEST_TYPE = "REQUESTTYPE";
     /**
      * REQUESTTYPE's data type also ends in _TYPE_SENTINEL, although no String constant here is
      * named REQUEST_TYPE_TYPE. Callers must use this exact name; REQUEST_TYPE_TYPE does not
      * exist.
      */
     public static final SentinelDataType REQUEST_TYPE_TYPE_SENTINEL = SentinelDataType.FIXED_STRING;
    public static final String REQUEST_USER_ID = "REQUESTUSERID";
     public static final SentinelDataType REQUEST_USER_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String RETRY_MAX_NUMBER = "RETRYMAXNUMBER";
     public static final SentinelDataType RETRY_MAX_NUMBER_TYPE = SentinelDataType.LONG;
    public static final String RETRY_NUMBER = "RETRYNUMBER";
     public static final SentinelDataType RETRY_NUMBER_TYPE = SentinelDataType.LONG;
    public static final String R_USER = "RUSER";
     public static final SentinelDataType R_USER_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String S_APPL = "SAPPL";
     public static final SentinelDataType S_APPL_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SEND_DATE = "SENDDATE";
     public static final SentinelDataType SEND_DATE_TYPE = SentinelDataType.DATE;
    public static final String SENDER_ID = "SENDERID";
     public static final SentinelDataType SENDER_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SEND_TIME = "SENDTIME";
     public static final SentinelDataType SEND_TIME_TYPE = SentinelDataType.TIME;
    public static final String SEQUENCE_ID = "SEQUENCEID";
     /**
      * SEQUENCEID is text, while SEQUENCENUMBER just below is LONG, so the two sequence fields
      * cannot share one parsing path.
      */
     public static final SentinelDataType SEQUENCE_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SEQUENCE_NUMBER = "SEQUENCENUMBER";
     public static final SentinelDataType SEQUENCE_NUMBER_TYPE = SentinelDataType.LONG;
    public static final String SESSION_TAG = "SESSIONTAG";
     public static final SentinelDataType SESSION_TAG_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SIGN_ENTITY_OBJECT_ID = "SIGNENTITYOBJECTID";
     public static final SentinelDataType SIGN_ENTITY_OBJECT_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SIGN_ENTITY_OBJECT_TYPE = "SIGNENTITYOBJECTTYPE";
     public static final SentinelDataType SIGN_ENTITY_OBJECT_TYPE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SITE = "SITE";
     public static final SentinelDataType SITE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_ACK_TO = "SMTPACKTO";
     public static final SentinelDataType SMTP_ACK_TO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_AEF = "SMTPAEF";
     public static final SentinelDataType SMTP_AEF_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_BCC = "SMTPBCC";
     public static final SentinelDataType SMTP_BCC_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_CC = "SMTPCC";
     public static final SentinelDataType SMTP_CC_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_FROM = "SMTPFROM";
     public static final SentinelDataType SMTP_FROM_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_SUBJECT = "SMTPSUBJECT";
     public static final SentinelDataType SMTP_SUBJECT_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SMTP_TO = "SMTPTO";
     public static final SentinelDataType SMTP_TO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String SSL_AUTH = "SSLAUTH";
     /**
      * SSLAUTH is FIXED_STRING while SSLCYPHER next to it is VARIABLE_STRING; the two SSL fields
      * are typed differently.
      */
     public static final SentinelDataType SSL_AUTH_TYPE = SentinelDataType.FIXED_STRING;
    public static final String SSL_CYPHER = "SSLCYPHER";
     public static final SentinelDataType SSL_CYPHER_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String START_DATE = "STARTDATE";
     public static final SentinelDataType START_DATE_TYPE = SentinelDataType.DATE;
    public static final String START_TIME = "STARTTIME";
     public static final SentinelDataType START_TIME_TYPE = SentinelDataType.TIME;
    public static final String S_USER = "SUSER";
     public static final SentinelDataType S_USER_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TPM_DEA_ID = "TPMDEAID";
     public static final SentinelDataType TPM_DEA_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_CIPHERING_ALGO = "TRADECIPHERINGALGO";
     public static final SentinelDataType TRADE_CIPHERING_ALGO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_COMPRESSING = "TRADECOMPRESSING";
     public static final SentinelDataType TRADE_COMPRESSING_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_COMPRESSION_ALGO = "TRADECOMPRESSIONALGO";
     public static final SentinelDataType TRADE_COMPRESSION_ALGO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_DELIVERY_MODE = "TRADEDELIVERYMODE";
     /**
      * TRADEDELIVERYMODE is typed LONG, unlike most TRADE... properties, which are
      * VARIABLE_STRING, so its value is numeric.
      */
     public static final SentinelDataType TRADE_DELIVERY_MODE_TYPE = SentinelDataType.LONG;
    public static final String TRADE_DESTINATION = "TRADEDESTINATION";
     public static final SentinelDataType TRADE_DESTINATION_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_DESTINATION_ALIAS = "TRADEDESTINATIONALIAS";
     public static final SentinelDataType TRADE_DESTINATION_ALIAS_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_DESTINATION_REMOTE = "TRADEDESTINATIONREMOTE";
     public static final SentinelDataType TRADE_DESTINATION_REMOTE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_ENCRYPTING = "TRADEENCRYPTING";
     public static final SentinelDataType TRADE_ENCRYPTING_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_FILE_ENCODED = "TRADEFILEENCODED";
     public static final SentinelDataType TRADE_FILE_ENCODED_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_FORMAT = "TRADEFORMAT";
     public static final SentinelDataType TRADE_FORMAT_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_KEY_ENCRYPTION_ALGO = "TRADEKEYENCRYPTIONALGO";
     public static final SentinelDataType TRADE_KEY_ENCRYPTION_ALGO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_MESSAGE_ID = "TRADEMESSAGEID";
     public static final SentinelDataType TRADE_MESSAGE_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_NON_REPUDIATION = "TRADENONREPUDIATION";
     /**
      * The second of the two TRADE... properties typed LONG, along with TRADEDELIVERYMODE.
      */
     public static final SentinelDataType TRADE_NON_REPUDIATION_TYPE = SentinelDataType.LONG;
    public static final String TRADE_ORIGINATOR = "TRADEORIGINATOR";
     public static final SentinelDataType TRADE_ORIGINATOR_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_ORIGINATOR_ALIAS = "TRADEORIGINATORALIAS";
     public static final SentinelDataType TRADE_ORIGINATOR_ALIAS_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_MESSAGE_ID = "TRADERECEIPTMESSAGEID";
     public static final SentinelDataType TRADE_RECEIPT_MESSAGE_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_MIC = "TRADERECEIPTMIC";
     public static final SentinelDataType TRADE_RECEIPT_MIC_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_MIC_ALGO = "TRADERECEIPTMICALGO";
     public static final SentinelDataType TRADE_RECEIPT_MIC_ALGO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_RECIPIENT = "TRADERECEIPTRECIPIENT";
     public static final SentinelDataType TRADE_RECEIPT_RECIPIENT_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_SIGNING_ALGO = "TRADERECEIPTSIGNINGALGO";
     public static final SentinelDataType TRADE_RECEIPT_SIGNING_ALGO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_SMIME_CONTENT_TYPE = "TRADERECEIPTSMIMECONTENTTYPE";
     public static final SentinelDataType TRADE_RECEIPT_SMIME_CONTENT_TYPE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_RECEIPT_SMIME_SIGNATURE = "TRADERECEIPTSMIMESIGNATURE";
     public static final SentinelDataType TRADE_RECEIPT_SMIME_SIGNATURE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_REQUEST_TYPE = "TRADEREQUESTTYPE";
     public static final SentinelDataType TRADE_REQUEST_TYPE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_SERVICE = "TRADESERVICE";
     public static final SentinelDataType TRADE_SERVICE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_SIGNING = "TRADESIGNING";
     public static final SentinelDataType TRADE_SIGNING_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_SIGNING_ALGO = "TRADESIGNINGALGO";
     public static final SentinelDataType TRADE_SIGNING_ALGO_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRADE_STATE = "TRADESTATE";
     public static final SentinelDataType TRADE_STATE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRANSCODING = "TRANSCODING";
     public static final SentinelDataType TRANSCODING_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRANSFER_TAG = "TRANSFERTAG";
     public static final SentinelDataType TRANSFER_TAG_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRANSFER_TYPE = "TRANSFERTYPE";
     public static final SentinelDataType TRANSFER_TYPE_TYPE = SentinelDataType.FIXED_STRING;
    public static final String TRANSLATION_TABLE_ID = "TRANSLATIONTABLEID";
     public static final SentinelDataType TRANSLATION_TABLE_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String TRANSMISSION_DURATION = "TRANSMISSIONDURATION";
     /**
      * TRANSMISSIONDURATION and TRANSMITTEDBYTES are both LONG, so they hold whole numbers.
      */
     public static final SentinelDataType TRANSMISSION_DURATION_TYPE = SentinelDataType.LONG;
    public static final String TRANSMITTED_BYTES = "TRANSMITTEDBYTES";
     public static final SentinelDataType TRANSMITTED_BYTES_TYPE = SentinelDataType.LONG;
    public static final String TRUSTEE = "TRUSTEE";
     public static final SentinelDataType TRUSTEE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String USER_ID = "USERID";
     public static final SentinelDataType USER_ID_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String USER_PARAMETER1 = "USERPARAMETER1";
     public static final SentinelDataType USER_PARAMETER1_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String USER_PARAMETER2 = "USERPARAMETER2";
     public static final SentinelDataType USER_PARAMETER2_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String USER_PROCESSED = "USERPROCESSED";
     public static final SentinelDataType USER_PROCESSED_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String USER_STATE = "USERSTATE";
     public static final SentinelDataType USER_STATE_TYPE = SentinelDataType.VARIABLE_STRING;
    public static final String VIRTUAL_DIR_NAME = "VIRTUALDIRNAME";
     /**
      * Last name and type pair. Every String property constant from ACK_DATE to here is appended
      * once to trackedObjectList below. A new constant added here needs its own add call there, or
      * it will be missing from the list.
      */
     public static final SentinelDataType VIRTUAL_DIR_NAME_TYPE = SentinelDataType.VARIABLE_STRING;
    
    // This is to track whether we should drop this message due to filtering or not.
    private boolean doesFilterAllowSend = true;
    
    // This is a list of the property names that can be set into this tracked object.
    private static final List<String> trackedObjectList = 
    		new ArrayList<String> () {{
    			// Common tracked object names
    			add( "TRACKED_OBJECT_NAME" );
    			// The common names come first, written as literals. Together with
    			// TRACKED_OBJECT_NAME just above, they are not declared as constants in this class
    			// and have no SentinelDataType entries here, so their types cannot be looked up
    			// through this class.
    			add( "TRACKED_OBJECT_VERSION" );
    			add( "AGENTIPADDR" );
    			add( "AGENTIPPORT" );
    			add( "CYCLEID" );
    			add( "INTERNALSTATE" );
    			add( "EVENTDATE" );
    			add( "EVENTID" );
    			add( "EVENTTIME" );
    			add( "GMTDIFF" );
    			add( "ISALERT" );
    			add( "ISARCHIVED" );
    			add( "ISEND" );
    			add( "ISEXCEPTION" );
    			add( "OBJECTID" );
    			add( "PRODUCTIPADDR" );
    			add( "PRODUCTNAME" );
    			add( "PRODUCTOS" );
    			add( "RETURNCODE" );
    			add( "RETURNMESSAGE" );
    			add( "SEVERITY" );
    			add( "STATE" );
    			add( "TESTLABEL" );
    			add( "USERCHILDID" );
    			add( "USERNAME" );
    			add( "USEROBJECTID" );
    			add( "USERPARENTID" );
    			add( "DATETIA" );
    			add( "TIMETIA" );
    			add( "USERTIA" );
    			add( "DATEACK" );
    			add( "TIMEACK" );
    			add( "USERACK" );
    			add( "COMMENTACK" );
    			add( "DSTEVENTID" );
    			add( "UPDATELABEL" );
    			
    			// XFBTransfer tracked object names
    			add( THIS_TRACKED_OBJECT_NAME );
    			// This object's own entries begin with the name and version values above, then
    			// follow the constants. The list keeps the order of the add calls and is not
    			// sorted, so it should be searched with contains or indexOf, never by position.
    			add( THIS_TRACKED_OBJECT_VERSION );
    			add( ACK_DATE );
    			add( ACK_TIME );
    			add( APPLICATION );
    			add( BLOCK_SIZE );
    			add( CIPH_ENTITY_OBJECT_ID );
    			add( CIPH_ENTITY_OBJECT_TYPE );
    			add( COMMAND_TYPE );
    			add( COMPRESSION );
    			add( CREATION_DATE );
    			add( CREATION_TIME );
    			add( DELIVERY_EXCHANGE );
    			add( DIRECTION );
    			add( DOCUMENT_TYPE );
    			add( EARLIEST_DATE );
    			add( EARLIEST_TIME );
    			add( EBXML_ACTION );
    			add( EBXML_CONVERSATION_ID );
    			add( EBXML_CPA_ID );
    			add( EBXML_FROM_ROLE );
    			add( EBXML_PROCESS_SPEC_UUID );
    			add( EBXML_RECEIVER_PARTY_NAME );
    			add( EBXML_RECEIVER_ROUTING_ID );
    			add( EBXML_RECEIVER_ROUTING_ID_TYPE );
    			add( EBXML_REF_TO_MESSAGE_CORE_ID );
    			add( EBXML_SENDER_PARTY_NAME );
    			add( EBXML_SENDER_ROUTING_ID );
    			add( EBXML_SENDER_ROUTING_ID_TYPE );
    			add( EBXML_SERVICE);
    			add( EBXML_SERVICE_TYPE );
    			add( EBXML_TO_ROLE );
    			add( END_DATE );
    			add( END_TIME );
    			add( EOT_PROCEDURE );
    			add( FILE_NAME );
    			add( FILE_ORGANISATION );
    			add( FILE_SIZE );
    			add( FILE_TYPE );
    			add( FINAL_RECEIVER_ID );
    			add( GROUP_ID );
    			add( GROUP_NAME );
    			add( ID_APPL );
    			add( INTEGRATION_DELIVERY );
    			add( INTEGRATION_PICKUP );
    			add( COMMUNITY_PICKUP );
    			add( INTERNAL_CYCLE_ID );
    			add( IS_PERMANENT );
    			add( IS_SERVER );
    			add( IS_SSL );
    			add( IX_KEY_LENGTH );
    			add( IX_KEY_POSITION );
    			// LATESTTIME is added before LATESTDATE, the reverse of every other date and time
    			// pair in the list. Code that assumes date-then-time pairs at adjacent positions
    			// would see them swapped here.
    			add( LATEST_TIME );
    			add( LATEST_DATE );
    			add( LOCAL_ID );
    			add( LOCATION );
    			add( MACHINE );
    			add( MONITOR );
    			add( MONITOR_VERSION );
    			add( ORIGINAL_SENDER_ID );
    			add( POSITION_NUMBER );
    			add( PRIORITY );
    			add( PROTOCOL );
    			add( PROTOCOL_FILE_LABEL );
    			add( PROTOCOL_FILE_NAME );
    			add( PROTOCOL_ID );
    			add( PROTOCOL_MESSAGE );
    			add( PROTOCOL_PARAMETER );
    			add( PROTOCOL_SELECT_PARAMETER );
    			add( R_APPL );
    			add( RECEIVER_ID );
    			add( RECORD_FORMAT );
    			add( RECORD_NUMBER );
    			add( RECORD_SIZE );
    			add( REQUEST_CREATION_DATE );
    			add( REQUEST_CREATION_TIME );
    			add( REQUEST_GROUP_ID );
    			add( REQUEST_JOB_NAME );
    			add( REQUEST_TYPE );
    			add( REQUEST_USER_ID );
    			add( RETRY_MAX_NUMBER );
    			add( RETRY_NUMBER );
    			add( R_USER );
    			add( S_APPL );
    			add( SEND_DATE );
    			add( SENDER_ID );
    			add( SEND_TIME );
    			add( SEQUENCE_ID );
    			add( SEQUENCE_NUMBER );
    			add( SESSION_TAG );
    			add( SIGN_ENTITY_OBJECT_ID );
    			add( SIGN_ENTITY_OBJECT_TYPE );
    			add( SITE );
    			add( SMTP_ACK_TO );
    			add( SMTP_AEF );
    			add( SMTP_BCC );
    			add( SMTP_CC );
    			add( SMTP_FROM );
    			add( SMTP_SUBJECT );
    			add( SMTP_TO );
    			add( SSL_AUTH );
    			add( SSL_CYPHER );
    			add( START_DATE );
    			add( START_TIME );
    			add( S_USER );
    			add( TPM_DEA_ID );
    			add( TRADE_CIPHERING_ALGO );
    			add( TRADE_COMPRESSING );
    			add( TRADE_COMPRESSION_ALGO );
    			add( TRADE_DELIVERY_MODE );
    			add( TRADE_DESTINATION );
    			add( TRADE_DESTINATION_ALIAS );
    			add( TRADE_DESTINATION_REMOTE );
    			add( TRADE_ENCRYPTING );
    			add( TRADE_FILE_ENCODED );
    			add( TRADE_FORMAT );
    			add( TRADE_KEY_ENCRYPTION_ALGO );
    			add( TRADE_MESSAGE_ID );
    			add( TRADE_NON_REPUDIATION );
    			add( TRADE_ORIGINATOR );
    			add( TRADE_ORIGINATOR_ALIAS );
    			add( TRADE_RECEIPT_MESSAGE_ID );
    			add( TRADE_RECEIPT_MIC );
    			add( TRADE_RECEIPT_MIC_ALGO );
    			add( TRADE_RECEIPT_RECIPIENT );
    			add( TRADE_RECEIPT_SIGNING_ALGO );
    			add( TRADE_RECEIPT_SMIME_CONTENT_TYPE );
    			add( TRADE_RECEIPT_SMIME_SIGNATURE );
    			add( TRADE_REQUEST_TYPE );
    			add( TRADE_SERVICE );
    			add( TRADE_SIGNING );
    			add( TRADE_SIGNING_ALGO );
    			add( TRADE_STATE );
    			add( TRANSCODING );
    			add( TRANSFER_TAG );
    			add( TRANSFER_TYPE );
    			add( TRANSLATION_TABLE_ID );
    			add( TRANSMISSION_DURATION );
    			add( TRANSMITTED_BYTES );
    			add( TRUSTEE );
    			add( USER_ID );
    			add( USER_PARAMETER1 );
    			add( USER_PARAMETER2 );
    			add( USER_PROCESSED );
    			add( USER_STATE );
    			// Last add. The instance initializer of this anonymous ArrayList subclass runs
    			// once, when the static field is initialized at class load, and no code in this
    			// class writes to the list after that. An ArrayList does not drop duplicates, so a
    			// repeated add would appear twice.
    			add( VIRTUAL_DIR_NAME );
    			
    		}};
    		
    // Constructor
    public XfbTransferTrackedObject() {
    	// The guard skips the debug call unless log4j has debug enabled for this logger. No fields
    	// are set here; doesFilterAllowSend already holds its initial value of true from its
    	// declaration.
    	if ( logger.isDebugEnabled() ) logger.debug( "Instantiated" );
    }
    
    /**
     * Overwrites this instance's flag. Nothing else resets it, so once set to false it stays false
     * until a caller sets it back to true.
     */
    public void setDoesFilterAllowSend( boolean doesFilterAllowSend ) {
    	this.doesFilterAllowSend = doesFilterAllowSend;
    }
    /**
     * Reads the flag. A newly built object returns true until setDoesFilterAllowSend(false) is
     * called on it.
     */
    public boolean doesFilterAllowSend() { return this.doesFilterAllowSend; }
    
    // Return an UNMODIFIABLE list of the property names for this tracked object.
    public static List<String> getTrackedObjectList() {
    	// Wraps the shared static list in a new read-only view on each call. The view reads
    	// through to the backing list rather than copying it, and calls such as add or remove on
    	// it throw UnsupportedOperationException. Because the backing list is private and never
    	// changed after class initialization, every caller sees the same entries in the same
    	// order.
    	return Collections.unmodifiableList( XfbTransferTrackedObject.trackedObjectList );
    }
}
