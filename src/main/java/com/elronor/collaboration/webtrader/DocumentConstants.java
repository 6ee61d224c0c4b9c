/*
 * Holds the names shared across this package: a document type, request header names, folder names,
 * metadata keys, a date pattern and a session attribute key. It is declared as an annotation type,
 * so every field is implicitly public, static and final, and the DocumentType instance is made
 * once when the type is initialised.
 */
package com.elronor.collaboration.webtrader;

/**
 * Define constants used by this package.
 *
 */
public @interface DocumentConstants {
	DocumentType DOCUMENT_TYPE_FDA_SUBMISSION = new DocumentType("fdaSubmission");
	
	/**
	 * The header name is paired with the fixed value on the next line that marks a document as
	 * sent through this channel.
	 */
	public final static String HEADER_DOCUMENT_SENT_BY_WEBTRADER = "Document-Sent-By-Webtrader";
	public final static String HEADER_DOCUMENT_SENT_BY_WEBTRADER_VALUE = "doc.sent.by.webtrader";
	public final static String HEADER_DOCUMENT_USER_ID = "Document-Sent-User-Id";
	/**
	 * The metadata header names below are built by appending a suffix to this prefix. For example,
	 * the filename constant resolves to "X-Cyclone-Metadata-FileName", so changing the prefix
	 * renames every one of them.
	 */
	public final static String HEADER_X_CYCLONE_METADATA_PREFIX = "X-Cyclone-Metadata-";
	public final static String HEADER_X_CYCLONE_METADATA_CONSUMPTION_FILENAME = HEADER_X_CYCLONE_METADATA_PREFIX+"ConsumptionFilename";
	public final static String HEADER_X_CYCLONE_METADATA_DOCUMENT_NAME = HEADER_X_CYCLONE_METADATA_PREFIX+"DocumentName";
	public final static String HEADER_X_CYCLONE_METADATA_RECEIVER_PARTY_ID = HEADER_X_CYCLONE_METADATA_PREFIX+"ReceiverPartyId";
	public final static String HEADER_X_CYCLONE_METADATA_RECEIVER_PARTY_IDS = HEADER_X_CYCLONE_METADATA_PREFIX+"ReceiverPartyIds";
	public final static String HEADER_X_CYCLONE_METADATA_FILENAME = HEADER_X_CYCLONE_METADATA_PREFIX+"FileName";
	public final static String HEADER_X_CYCLONE_METADATA_FILE_LENGTH = HEADER_X_CYCLONE_METADATA_PREFIX+"FileLength";
	public final static String HEADER_X_CYCLONE_METADATA_BUILT_WITH_SPECIAL_TAR = HEADER_X_CYCLONE_METADATA_PREFIX+"BuiltWithSpecialTar";
	public final static String HEADER_X_CYCLONE_METADATA_APPLET_CLIENT_HOST = HEADER_X_CYCLONE_METADATA_PREFIX+"AppletClientHost";
	public final static String HEADER_X_CYCLONE_METADATA_LAST_MODIFIED_DATE = HEADER_X_CYCLONE_METADATA_PREFIX+"LastModifiedDate";
	
	/**
	 * These two constants use the same prefix even though their names start with HEADER_DOCUMENT
	 * rather than HEADER_X.
	 */
	public final static String HEADER_DOCUMENT_X_CYCLONE_FDA_CENTER=HEADER_X_CYCLONE_METADATA_PREFIX+"FdaCenter";
	public final static String HEADER_DOCUMENT_X_CYCLONE_FDA_SUBMISSION_TYPE=HEADER_X_CYCLONE_METADATA_PREFIX+"FdaSubmissionType";
		
	/**
	 * These are two fixed folder names, returned as plain strings.
	 */
	public final static String FDA_SUBMISSION_FOLDER_NAME = "My Submissions";
	public final static String FDA_OTHER_FOLDER_NAME = "Other Documents";
	
	/**
	 * These metadata keys all share the "fda." namespace and are separate from the header names
	 * above.
	 */
	public final static String METADATA_FDA_FILENAME = "fda.FileName";
	public final static String METADATA_FDA_FILELENGTH = "fda.FileLength";
	public final static String METADATA_FDA_LASTMODIFIEDDATE = "fda.LastModifiedDate";
	public final static String METADATA_FDA_FDACENTER = "fda.Center";
	public final static String METADATA_FDA_FDASUBMISSIONTYPE = "fda.SubmissionType";
	public final static String METADATA_FDA_WEBTRADER = "fda.WebtraderName";
	public final static String METADATA_FDA_SPONSOR = "fda.SponsorName";
	
	/**
	 * This is a SimpleDateFormat-style pattern: an abbreviated month, a two-digit day, a
	 * four-digit year and a 12-hour clock (hh runs 01 to 12) followed by an AM/PM marker.
	 */
	public final static String FDA_DATETIME_FORMAT = "MMM dd, yyyy hh:mm:ss aa";
	
	/**
	 * This is the key for an authenticated session id.
	 */
	public final static String AUTHENTICATED_SESSION_ID="AuthenticatedSessionID";	
	
}
