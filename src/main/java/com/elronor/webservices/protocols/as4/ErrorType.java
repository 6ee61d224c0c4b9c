/*
 * Defines the fixed catalogue of ebMS error kinds as shared constants and indexes them by code in
 * a static table as they are built. Each kind carries a code, a severity ("failure" or "warning"),
 * a category and descriptions. getErrorType resolves a code string to one of these constants,
 * falling back to OTHER. The Message-based constructor builds a fresh instance from a message's
 * "ebXML.Error.*" metadata and fills any missing severity, category or descriptions from the
 * registered constant with the same code. The public two-argument constructor and the setters
 * produce or change instances without touching the table.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;

import java.util.Hashtable;

public class ErrorType {

	/**
	 * Code-to-constant index filled only by the private constructor. It must be declared and
	 * initialised above the constants below, because static initialisers run in textual order and
	 * each constant's construction calls put on this table; if it were declared after them it
	 * would still be null at that point. Hashtable rejects null keys and values, so every
	 * registered code must be non-null.
	 */
	private static Hashtable<String, ErrorType> ebMSErrors = new Hashtable<String, ErrorType>();

	/**
	 * Description texts passed as the last constructor argument of the matching constants below;
	 * kinds without an entry here get either null or their short name repeated as the description.
	 */
	private static final String FEATURE_NOT_SUPPORTED_DESC = "Although the message document is well formed and schema valid, some element/attribute value cannot be processed as expected because the related feature is not supported by the MSH.";
	private static final String VALUE_NOT_RECOGNIZED_DESC = "Although the message document is well formed and schema valid, some element/attribute contains a value that could not be recognized and therefore could not be used by the MSH";
	private static final String VALUE_INCONSISTENT_DESC = "Although the message document is well formed and schema valid, some element/attribute value is inconsistent either with the content of other element/attribute, or with the processing mode of the MSH, or with the normative requirements of the ebMS specification.";
	private static final String OTHER_DESC = "Other";
	private static final String INVALID_HEADER_DESC = "The ebMS header is either not well formed as an XML document, or does not conform to the ebMS packaging rules.";
	private static final String EXTERNAL_PAYLOAD_ERROR_DESC = "The MSH is unable to resolve an external payload reference (i.e. a Part that is not contained within the ebMS Message, as identified by a PartInfo/href URI).";
	private static final String MISSING_RECEIPT_DESC = "A Receipt has not been received  for a message that was previously sent by the MSH generating this error.";
	private static final String INVALID_RECEIPT_DESC = "A Receipt has been received  for a message that was previously sent by the MSH generating this error, but the content does not match the message content (e.g. some part has not been acknowledged, or the digest associated does not match the signature digest, for NRR).";
	private static final String DECOMPRESSION_FAILURE_DESC = "The MSH is unable to decompress the payload reference (i.e. a Part that is compressed, as identified by PartInfo/PartProperties/Property/@name = 'Compressed').";
	private static final String BAD_FRAGMENT_GROUP_DESC = "A fragment is received that relates to a group that was previously rejected.";
	private static final String DUPLICATE_MESSAGE_SIZE_DESC = "A fragment is received but more than one fragment message in a group of fragments specifies a value for MessageSize element.";
	private static final String DUPLICATE_FRAGMENT_COUNT_DESC = "A fragment is received but more than one fragment message in a group of fragments specifies a value for FragmentCount element.";
	private static final String DUPLICATE_MESSAGE_HEADER_DESC = "A fragment is received but more than one fragment message in a group of fragments specifies a value for MessageHeader element.";
	private static final String DUPLICATE_ACTION_DESC = "A fragment is received but more than one fragment message in a group of fragments specifies a value for Action element.";
	private static final String DUPLICATE_COMPRESSION_INFO_DESC = "A fragment is received but more than one fragment message in a group of fragments specifies a value for compression element.";
	private static final String DUPLICATE_FRAGMENT_DESC = "A fragment is received but a previously received fragment message had the same values for GroupId and FragmentNum";
	private static final String BAD_FRAGMENT_STRUCTURE_DESC = "The href attribute does not reference a valid MIME data part, MIME parts other than the fragment header and a data part are in the message or the SOAP Body is not empty";
	private static final String BAD_FRAGMENT_NUM_DESC = "An incoming message fragment has a a value greater than the known FragmentCount";
	private static final String BAD_FRAGMENT_COUNT_DESC = "A value is set for FragmentCount, but a previously received fragment had a greature value";
	private static final String FRAGMENT_SIZE_EXCEEDED_DESC = "The size of the data part in a fragment message is greater Pmode[].Splitting.FragmentSize";
	private static final String RECEIVE_INTERVAL_EXCEEDED_DESC = "More time than mode[].Splitting.JoinInterval has passed since the first fragment was received but not all other fragments are received";
	private static final String HEADER_MISMATCH_DESC = "The eb3:Message header copied to the fragment header does not match the eb3:Message header in the reassembled source message";
	private static final String DECOMPRESSION_ERROR_DESC = "An error occurred while decompressing the reassembled message";
	
	/**
	 * Each constant registers itself under its code during class initialisation, so
	 * getErrorType("EBMS:0001") returns this very instance. All codes in the list are distinct, so
	 * no later constant replaces an earlier one in the table.
	 */
	public static final ErrorType VALUE_NOT_RECOGNIZED = new ErrorType("EBMS:0001", "failure", "Content", "ValueNotRecognized",
		VALUE_NOT_RECOGNIZED_DESC);
	
	public static final ErrorType VALUE_INCONSISTENT =  new ErrorType("EBMS:0003", "failure", "Content", "ValueInConsistent",
		VALUE_INCONSISTENT_DESC);

	public static final ErrorType OTHER =  new ErrorType("EBMS:0004", "failure", "Content", "Other",
		OTHER_DESC);

	/**
	 * Kinds built with a null description return null from getDescription, and a Message-based
	 * instance with this code and no description metadata inherits that null.
	 */
	public static final ErrorType CONNECTION_FAILURE = new ErrorType("EBMS:0005", "failure", "Communication", "ConnectionFailure",
	    null);
	 
	public static final ErrorType EMPTY_MPC = new ErrorType("EBMS:0006", "warning", "Communication", "EmptyMessagePartitionChannel",
	    null);
	
	public static final ErrorType FAILED_AUTHENTICATION = new ErrorType("EBMS:0101", "failure", "Processing", "FailedAuthentication",
		null);
	public static final ErrorType FAILED_DECRYPTION = new ErrorType("EBMS:0102", "failure", "Processing", "FailedDecryption",
		null);
	public static final ErrorType MIME_INCONSISTENCY = new ErrorType("EBMS:0007", "failure", "Unpackaging", "MimeInconsistency",
		null);
	public static final ErrorType FEATURE_NOT_SUPPORTED = new ErrorType("EBMS:0008", "failure", "Unpackaging", "FeatureNotSupported",
		FEATURE_NOT_SUPPORTED_DESC);
	public static final ErrorType INVALID_HEADER = new ErrorType("EBMS:0009", "failure", "Unpackaging", "InvalidHeader",
		INVALID_HEADER_DESC);

	/**
	 * Here, and for BAD_PROPERTIES and OUT_OF_STORAGE_SPACE, the description is just the short
	 * description text again.
	 */
	public static final ErrorType PROCESSING_MODE_ERROR = new ErrorType("EBMS:0010", "failure", "Processing", "ProcessingModeMismatch",
    	"ProcessingModeMismatch");	

	public static final ErrorType EXTERNAL_PAYLOAD_ERROR = new ErrorType("EBMS:0011", "failure", "Content", "ExternalPayloadError",
		EXTERNAL_PAYLOAD_ERROR_DESC);


	public static final ErrorType MISSING_RECEIPT	= new ErrorType("EBMS:0301", "failure", "Communication", "MissingReceipt",
		MISSING_RECEIPT_DESC);
	public static final ErrorType INVALID_RECEIPT	= new ErrorType("EBMS:0302", "failure", "Communication", "InvalidReceipt",
		INVALID_RECEIPT_DESC);		
	public static final ErrorType DECOMPRESSION_FAILURE	= new ErrorType("EBMS:0303", "failure", "Communication", "DecompressionFailure",
		DECOMPRESSION_FAILURE_DESC);

	public static final ErrorType BAD_FRAGMENT_GROUP	= new ErrorType("EBMS:0040", "failure", "Content", "BadFragmentGroup",
		BAD_FRAGMENT_GROUP_DESC);
	public static final ErrorType DUPLICATE_MESSAGE_SIZE	= new ErrorType("EBMS:0041", "failure", "Content", "DuplicateMessageSize",
		DUPLICATE_MESSAGE_SIZE_DESC);
	public static final ErrorType DUPLICATE_FRAGMENT_COUNT	= new ErrorType("EBMS:0042", "failure", "Content", "DuplicateFragmentCount",
		DUPLICATE_FRAGMENT_COUNT_DESC);
	public static final ErrorType DUPLICATE_MESSAGE_HEADER	= new ErrorType("EBMS:0043", "failure", "Content", "DuplicateMessageHeader",
		DUPLICATE_MESSAGE_HEADER_DESC);
	public static final ErrorType DUPLICATE_ACTION	= new ErrorType("EBMS:0044", "failure", "Content", "DuplicateAction",
		DUPLICATE_ACTION_DESC);
	public static final ErrorType DUPLICATE_COMPRESSION_INFO	= new ErrorType("EBMS:0045", "failure", "Content", "DuplicateCompressionInfo",
		DUPLICATE_COMPRESSION_INFO_DESC);
	public static final ErrorType DUPLICATE_FRAGMENT	= new ErrorType("EBMS:0046", "failure", "Content", "DuplicateFragment",
		DUPLICATE_FRAGMENT_DESC);
	public static final ErrorType BAD_FRAGMENT_STRUCTURE	= new ErrorType("EBMS:0047", "failure", "Unpackaging", "BadFragmentStructure",
		BAD_FRAGMENT_STRUCTURE_DESC);
	public static final ErrorType BAD_FRAGMENT_NUM	= new ErrorType("EBMS:0048", "failure", "Content", "BadFragmentNum",
		BAD_FRAGMENT_NUM_DESC);
	public static final ErrorType BAD_FRAGMENT_COUNT	= new ErrorType("EBMS:0049", "failure", "Content", "BadFragmentCount",
		BAD_FRAGMENT_COUNT_DESC);
	/**
	 * Severity "warning" here, as for EMPTY_MPC and BAD_PROPERTIES; every other constant uses
	 * "failure".
	 */
	public static final ErrorType FRAGMENT_SIZE_EXCEEDED	= new ErrorType("EBMS:0050", "warning", "Unpackaging", "FragmentSizeExceeded",
		FRAGMENT_SIZE_EXCEEDED_DESC);
	public static final ErrorType RECEIVE_INTERVAL_EXCEEDED	= new ErrorType("EBMS:0051", "failure", "Unpackaging", "ReceiveIntervalExceeded",
		RECEIVE_INTERVAL_EXCEEDED_DESC);

	public static final ErrorType BAD_PROPERTIES	= new ErrorType("EBMS:0052", "warning", "Unpackaging", "BadProperties",
		"BadProperties");

	public static final ErrorType HEADER_MISMATCH = new ErrorType("EBMS:0053", "failure", "Unpackaging", "HeaderMismatch",
	    HEADER_MISMATCH_DESC);

	public static final ErrorType OUT_OF_STORAGE_SPACE	= new ErrorType("EBMS:0054", "failure", "Unpackaging", "OutOfStorageSpace",
		"OutOfStorageSpace");
    
	public static final ErrorType DECOMPRESSION_ERROR = new ErrorType("EBMS:0055", "failure", "Processing", "DecompressionError",
        DECOMPRESSION_ERROR_DESC);
    
	/**
	 * Starts as "ebMS" for every instance, since no constructor assigns it; only setOrigin changes
	 * it.
	 */
	private String origin = "ebMS";
	private String errorCode;
	private String severityType;
	private String category;
	private String shortDescription;
	private String description;
	/**
	 * Never set by the private or two-argument constructor; filled only from "ebXML.Error.Detail"
	 * metadata or by setErrorDetail, and never inherited from the registered constant.
	 */
	private String errorDetail;

	/**
	 * The setters mutate the instance in place; applied to one of the shared constants, the change
	 * is seen by every holder of that constant and by later getErrorType results for its code.
	 */
	public void setOrigin(String origin){
		this.origin = origin;
	}

	public void setErrorCode(String errorCode){
		this.errorCode = errorCode;
	}

	public void setSeverityType(String severityType){
		this.severityType = severityType;
	}
	
	public void setCategory(String category){
		this.category = category;
	}
	
	public void setShortDescription(String shortDescription){
		this.shortDescription = shortDescription;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public void setErrorDetail(String errorDetail){
		this.errorDetail = errorDetail;
	}


	/**
	 * Registers the new instance in ebMSErrors keyed by errorCode as its last step; a second
	 * constant with the same code would replace the first in the table, and a null code would make
	 * Hashtable.put throw NullPointerException.
	 */
	private ErrorType(String errorCode, String severityType, String category, String shortDescription, String description) {
		this.errorCode = errorCode;
		this.severityType = severityType;
		this.category = category;
		this.shortDescription = shortDescription;
		this.description = description;
		ebMSErrors.put(errorCode, this);
	}

	/**
	 * Builds an unregistered instance with only code and severity; category and both descriptions
	 * stay null, and getErrorType never returns it.
	 */
	public ErrorType(String errorCode, String severityType) {
		this.errorCode = errorCode;
		this.severityType = severityType;
	}

	/**
	 * Reads each field from message metadata first, then falls back field by field to the
	 * registered constant for the code. Example: metadata Code "EBMS:0009" with only Severity
	 * "warning" yields severity "warning" (metadata wins), category "Unpackaging", short
	 * description "InvalidHeader" and INVALID_HEADER's long description. An unknown or blank code
	 * leaves every missing field null.
	 */
	public ErrorType(Message message) {
		errorCode = message.getMetadata("ebXML.Error.Code");
		ErrorType errorType = null;
		// The blank check keeps a null code away from Hashtable.get, which throws on null keys.
		if(!StringUtil.isNullEmptyOrBlank(errorCode)) {
			errorType = ebMSErrors.get(errorCode);
		}
		
		severityType = message.getMetadata("ebXML.Error.Severity");
		category = message.getMetadata("ebXML.Error.Category");
		description = message.getMetadata("ebXML.Error.Description");
		shortDescription = message.getMetadata("ebXML.Error.ShortDescription");
		errorDetail = message.getMetadata("ebXML.Error.Detail");

		// The fallback applies only to null; an empty string read from metadata is kept as it is
		// and not replaced by the registered value.
		if(severityType == null && errorType != null) {
			severityType = errorType.severityType;
		}
		if(category == null && errorType != null) {
			category = errorType.category;
		}
		if(shortDescription == null && errorType != null) {
			shortDescription = errorType.shortDescription;
		}
		if(description == null && errorType != null) {
			description = errorType.description;
		}
	}

	/**
	 * Never returns null: a null, empty or blank code, or one with no registered constant such as
	 * "EBMS:9999", maps to OTHER, so callers cannot tell an unknown code from a genuine
	 * "EBMS:0004".
	 */
	public static ErrorType getErrorType(String errorCode) {
		if(StringUtil.isNullEmptyOrBlank(errorCode)) {
			return OTHER;
		} else {
			ErrorType thisType = ebMSErrors.get(errorCode);
			if(thisType == null) {
				thisType = OTHER;
			}
			return thisType;
		}
	}

	public String getOrigin() {
		return origin;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public String getSeverityType() {
		return severityType;
	}
	public String getCategory() {
		return category;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * Null for every registered constant unless setErrorDetail has been called on it.
	 */
	public String getErrorDetail() {
		return errorDetail;
	}
}
