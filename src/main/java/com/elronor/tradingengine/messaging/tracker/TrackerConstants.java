/*
 * Holds the string keys of the tracker's default metadata columns, plus status, direction and
 * party-type values and two lookup tables. TrackerColumnsDefaults loads this class by name for the
 * "default" dictionary and reads by reflection only the fields whose names start with "FIELD_". It
 * casts each such value to String, so a new FIELD_ constant must be a String; a ClassCastException
 * there is not caught. The MetadataInfo annotation on a field decides which type sets (date,
 * token) and which "not searchable" set its value joins.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.annotations.MetadataInfo;
import com.elronor.collaboration.annotations.MetadataValueType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * TrackerConstants provides public static String constants for the
 * tracker metadata fields, statuses, directions and party types.
 */
public abstract class TrackerConstants  {

	/**
	 * Not picked up as a column because its name lacks the "FIELD_" prefix; that also keeps the
	 * int value out of the String cast.
	 */
	public static final int         DEFAULT_MAX_UI_VIEWABLE_PAYLOAD_SIZE = 12000000;
	
	// Use as a prefix to <query string>.<query value> for business protocol searches (all)
	public static final String      BUSINESS_PROTOCOL_PREFIX             = "biztype.";
	
	/**
	 * isSearchable = false puts this value in notSearchableMetadataNames, so isMetadataSearchable
	 * returns false for it. The Token type puts it in tokenTypeMetadataNames, so isTokenColumn
	 * returns true.
	 */
	@MetadataInfo(isSearchable = false, dateType = MetadataValueType.Type.Token)
	public static final String      FIELD_BUSINESSPROTOCOL_CONSUMED      = "transaction.businessProtocol.consumed";
	@MetadataInfo(isSearchable = false, dateType = MetadataValueType.Type.Token)
	public static final String      FIELD_BUSINESSPROTOCOL_PRODUCED      = "transaction.businessProtocol.produced";

	/**
	 * Unannotated FIELD_ values are still added to the default dictionary unless they duplicate a
	 * standard column. Example: "transaction.ContentMimeType" is cut to "ContentMimeType" and
	 * compared, ignoring case, with the "defaultmetadata" columns, which are loaded first; a match
	 * drops it from the default set.
	 */
	public static final String      FIELD_CONSUMPTION_FILENAME           = "transaction.consumptionFilename";
	public static final String      FIELD_CONTENT_MIME_TYPE              = "transaction.ContentMimeType";

	/**
	 * The Date type puts this value in dateTimeMetadataNames, so isDateColumn returns true for
	 * "transaction.deliveryDate".
	 */
	@MetadataInfo(dateType = MetadataValueType.Type.Date)
	public static final String      FIELD_DELIVERY_DATE                  = "transaction.deliveryDate";

	@MetadataInfo(dateType = MetadataValueType.Type.Token)
	public static final String      FIELD_DIRECTION                      = "transaction.direction";
	public static final String      FIELD_DOCUMENT_CLASS                 = "transaction.documentClass";
	public static final String      FIELD_DOCUMENT_ID                    = "transaction.documentId";
	public static final String      FIELD_DOCUMENT_TYPE                  = "transaction.documentType";
	public static final String      FIELD_INTEGRATION_ID                 = "transaction.integrationId";
	public static final String      FIELD_MESSAGE_ID                     = "transaction.messageId";

	@MetadataInfo(dateType = MetadataValueType.Type.Date)
	public static final String      FIELD_ORIGINATION_DATE               = "transaction.originationDate";
	public static final String      FIELD_PRODUCTION_FILENAME            = "transaction.productionFilename";

	/**
	 * The duplicate check only strips values containing "transaction.", so "message." keys like
	 * this one are always kept in the default dictionary. Not searchable and Token-typed, as with
	 * the produced/consumed protocol fields.
	 */
	@MetadataInfo(isSearchable = false, dateType = MetadataValueType.Type.Token)
	public static final String		FIELD_RECEIPT_RESPONSE				 = "message.receiptResponse";
	public static final String      FIELD_RECEIVER_NAME                  = "transaction.receiver";
	public static final String      FIELD_RECEIVER_ROUTING_ID            = "transaction.receiver.routingId";
	public static final String      FIELD_SENDER_NAME                    = "transaction.sender";
	public static final String      FIELD_SENDER_ROUTING_ID              = "transaction.sender.routingId";
	/**
	 * A "message." key with no annotation: always added as a default column and absent from every
	 * type and restriction set.
	 */
	public static final String      FIELD_DMZ_ZONE                       = "message.dmzZone";

	@MetadataInfo(dateType = MetadataValueType.Type.Token)
	public static final String      FIELD_STATUS                         = "transaction.status";

	@MetadataInfo(isSearchable = false, dateType = MetadataValueType.Type.Token)
	public static final String      FIELD_FAILURE_REASON                 = "transaction.failure.reason";

	@MetadataInfo(isSearchable = false, dateType = MetadataValueType.Type.Token)
	public static final String		FIELD_CORE_ID						 = "transaction.coreId";

	public static final String      FIELD_TYPE							 = "message.type";
    public static final String      FIELD_RESTART_ID                     = "transaction.restartId";
    public static final String		FIELD_MESSAGE_SIZE_PRODUCED			 = "transaction.producedMessageSize";
    public static final String		FIELD_MESSAGE_SIZE_CONSUMED			 = "transaction.consumedMessageSize";


	// status types
	public static final String		STATUS_ANY                           = "transaction.status.any";
	/**
	 * Status values lack the "FIELD_" prefix, so the reflective scan never turns them into
	 * columns.
	 */
	public static final String      STATUS_DELIVERED                     = "transaction.status.delivered";
	public static final String      STATUS_DELIVERED_NEGATIVERESPONSE    = "transaction.status.delivered.negativeResponse";
	public static final String      STATUS_FAILED                        = "transaction.status.failed";
	public static final String      STATUS_IGNORED                       = "transaction.status.ignored";
	public static final String      STATUS_IN_PROCESS                    = "transaction.status.inProcess";
	public static final String      STATUS_CONSUMING					 = "transaction.status.consuming";
	public static final String      STATUS_PRODUCING					 = "transaction.status.producing";
	public static final String      STATUS_INTERRUPTED					 = "transaction.status.interrupted";
	public static final String		STATUS_RESUBMITTED					 = "transaction.status.resubmitted";
	public static final String		STATUS_RESUBMITTED_ORIGINAL			 = "transaction.status.resubmitted.original";
	public static final String      STATUS_RESUBMITTING					 = "transaction.status.resubmitting";
	public static final String      STATUS_SPLIT                         = "transaction.status.payloadSplit";
	public static final String      STATUS_SPLIT_NEGATIVERESPONSE        = "transaction.status.payloadSplit.negativeResponse";
	public static final String      STATUS_WAITING_ON_RECEIPT            = "transaction.status.waitingOnReceipt";
	
	public static final String		STATUS_SCHEDULED_PRODUCTION			 = "transaction.status.scheduledProduction";
	public static final String		STATUS_WAITING_PROCESSING			 = "transaction.status.waitingProcessing";


	public static final String STATUS_HELD_FOR_PICKUP = "transaction.status.heldForPickup";

	public static final String STATUS_WAIT_FOR_PULL = "transaction.status.waitForPull";

	//direction types
	public static final String		DIRECTION_EXTERNAL					 = "transaction.direction.external";
	/**
	 * Direction values, also skipped by the column scan; directionMapping below maps display
	 * labels onto these.
	 */
	public static final String		DIRECTION_INBOUND					 = "transaction.direction.inbound";
	public static final String		DIRECTION_INTERNAL					 = "transaction.direction.internal";
	public static final String		DIRECTION_OUTBOUND					 = "transaction.direction.outbound";

	/**
	 * Party types use their own names as values rather than a "transaction." key.
	 */
	public static final String      PARTY_TYPE_BROKER                    = "PARTY_TYPE_BROKER";
	public static final String      PARTY_TYPE_LOCAL                     = "PARTY_TYPE_LOCAL";
	public static final String      PARTY_TYPE_REMOTE                    = "PARTY_TYPE_REMOTE";
	public static final String      PARTY_TYPE_UNKNOWN                   = "PARTY_TYPE_UNKNOWN";

	// date type
	public static final String		NO_DATE								 = "transaction.date.none";

	/**
	 * Both routing-id placeholders share the same literal, so a sender and a receiver placeholder
	 * compare equal.
	 */
	public static final String		SENDER_ROUTING_ID_UNKNOWN			= "Unknown";
	public static final String		RECEIVER_ROUTING_ID_UNKNOWN			= "Unknown";

	//This will map metadata direction value with internationalized label  
	public static final Map<String, String> directionMapping = new HashMap<String, String>(); //map containing direction value
	public static final Set<String> standardMetadataNames = new HashSet<String> (); //Set containing metadata names which exist in both default and saved systems
	
	/**
	 * Initialization static block. Use to populate one or more containers
	 */
	static {
		
		//populate our directionMapping object
		directionMapping.put("Inbound", DIRECTION_INBOUND);
		// Keys are the capitalised labels and values are the direction constants. Example: looking
		// up "Outbound" returns "transaction.direction.outbound"; any other spelling or case
		// returns null.
		directionMapping.put("Outbound", DIRECTION_OUTBOUND);
		directionMapping.put("External", DIRECTION_EXTERNAL);
		directionMapping.put("Internal", DIRECTION_INTERNAL);
		
		//The following are existing in both defaults and saved system.
		standardMetadataNames.add("ContentMimeType");
		// Plain names without the "transaction." prefix. The trailing notes tie several of them to
		// the FIELD_ constant holding the same metadata as a full key.
		standardMetadataNames.add("Direction"); 			//constants->FIELD_DIRECTION
		standardMetadataNames.add("DocumentClass");  		//constants-> FIELD_DOCUMENT_CLASS
		standardMetadataNames.add("DocumentType");
		standardMetadataNames.add("DocumentTypeId"); 		
		standardMetadataNames.add("ReceiverPartyName"); 	// constants -> FIELD_RECEIVER_NAME
		standardMetadataNames.add("ReceiverRoutingId"); 	// constants -> FIELD_RECEIVER_ROUTING_ID
		standardMetadataNames.add("SenderPartyName");		// constants -> FIELD_SENDER_NAME
		standardMetadataNames.add("SenderRoutingId");		// constants -> FIELD_SENDER_ROUTING_ID
		standardMetadataNames.add("ConsumptionUrl"); 		//constants-> FIELD_CONSUMPTION_FILENAME
		
	}
	
}
