/*
 * Holds the shared string and character constants that the MIME packaging code compares against
 * and writes out: special-character sets used for quoting, single ASCII characters, full media
 * types and their type and subtype pieces, header parameter names, micalg names, S/MIME file
 * extensions, header names, transfer encodings and document class labels. Every field of an
 * interface is implicitly public, static and final, and each one here is a compile-time constant
 * expression. The compiler therefore copies each value into every class that uses it, so changing
 * a value means recompiling those classes as well. The type has no methods and no state.
 */
package com.elronor.packager.mime;

/**
 * Constants used in manipulating Mime objects.
 */
public interface MimeConstants {

	// ASCII Character Codes 
	public static final String                   SPECIALS = "()<>@,;:\\\".[]";
	/**
	 * Differs from SPECIALS by adding '/', '?' and '=' and dropping '.'; the literal holds 15
	 * characters, because \\ and \" each stand for a single backslash and a single double quote.
	 */
	public static final String                  TSPECIALS = "()<>@,;:\\\"/[]?=";
	/**
	 * Eleven characters: the SPECIALS set without '@', ':' and '.', plus a space;
	 * MessageId.IDSPECIALS is this same set with '@' appended.
	 */
	public static final String                X12SPECIALS = "()<>,;\\\"[] ";

	/**
	 * Each character is given as its ASCII code cast to char, which is still a constant
	 * expression, so these can be used to build other constants such as
	 * MESSAGE_DISPOSITION_NOTIFICATION below.
	 */
	public static final char               BACKWARD_SLASH = (char) 0x5C;
	public static final char                        COLON = (char) 0x3A;
	public static final char                        COMMA = (char) 0x2C;
	/**
	 * CR and LF are chars, so CR + LF is int addition (13 + 10 = 23), not a two-character string;
	 * code that needs the line ending as text uses the String CRLF instead.
	 */
	public static final char                           CR = (char) 0x0D;
	public static final String                       CRLF = "\r\n";
	public static final char                 DOUBLE_QUOTE = (char) 0x22;
	public static final char                       EQUALS = (char) 0x3D;
	public static final char                FORWARD_SLASH = (char) 0x2F;
	/**
	 * GREATER_THAN and LESS_THAN are the angle brackets that MessageId.toString puts around a
	 * message ID.
	 */
	public static final char                 GREATER_THAN = (char) 0x3E;
	public static final char                   LEFT_PAREN = (char) 0x28;
	public static final char                    LESS_THAN = (char) 0x3C;
	public static final char                           LF = (char) 0x0A;
	public static final char                       PERIOD = (char) 0x2E;
	public static final char                  RIGHT_PAREN = (char) 0x29;
	public static final char                    SEMICOLON = (char) 0x3B;
	public static final char                        SPACE = (char) 0x20;

	// Common MIME type constants
	public static final String                     APPLICATION = "application";
	/**
	 * The letter case shown is the case that is written out; MIME type and subtype names compare
	 * case-insensitively, so a received value may differ in case from these literals and still
	 * name the same type.
	 */
	public static final String         APPLICATION_EDI_CONSENT = "application/EDI-consent";
	public static final String             APPLICATION_EDI_X12 = "application/EDI-X12";
	public static final String             APPLICATION_EDIFACT = "application/EDIFACT";
	public static final String                APPLICATION_GZIP = "application/gzip";
	public static final String        APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String          APPLICATION_PKCS7_MIME = "application/pkcs7-mime";
	public static final String     APPLICATION_PKCS7_SIGNATURE = "application/pkcs7-signature";
	public static final String           APPLICATION_X_CHEMXML = "application/x-ChemXML";
	public static final String   APPLICATION_X_CYCLONE_PROFILE = "application/x-cyclone-profile";
	public static final String APPLICATION_X_CYCLONE_PEER_TO_PEER = "application/x-cyclone-peer-to-peer";
	/**
	 * A separate value from APPLICATION_GZIP, and the x-pkcs7 constants below likewise sit beside
	 * their unprefixed forms; a String comparison against one form never matches the other.
	 */
	public static final String              APPLICATION_X_GZIP = "application/x-gzip";
	public static final String        APPLICATION_X_PKCS7_MIME = "application/x-pkcs7-mime";
	public static final String   APPLICATION_X_PKCS7_SIGNATURE = "application/x-pkcs7-signature";
	public static final String        APPLICATION_X_ROSETTANET = "application/x-RosettaNet";
	public static final String  APPLICATION_X_ROSETTANET_AGENT = "application/x-rosettanet-agent";
	public static final String                 APPLICATION_XML = "application/xml";
	
	/**
	 * Subtype pieces such as this one are joined with top-level type names further down to build
	 * full types.
	 */
	public static final String        DISPOSITION_NOTIFICATION = "disposition-notification";
	public static final String                     EDI_CONSENT = "EDI-consent";
	public static final String                         EDI_X12 = "EDI-X12";
	public static final String                         EDIFACT = "EDIFACT";
	
	public static final String                            HTML = "html";
	public static final String                         MESSAGE = "message";
	/**
	 * String plus char appends the character, so this evaluates to
	 * "message/disposition-notification", the same type that MessageDispositionNotificationDch
	 * registers its data flavor under.
	 */
	public static final String MESSAGE_DISPOSITION_NOTIFICATION = MESSAGE + FORWARD_SLASH + DISPOSITION_NOTIFICATION;
	public static final String                  MESSAGE_RFC822 = "message/rfc822";
	public static final String             MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String                 MULTIPART_MIXED = "multipart/mixed";
	public static final String           MULTIPART_ALTERNATIVE = "multipart/alternative";
	public static final String               MULTIPART_RELATED = "multipart/related";
	public static final String                MULTIPART_REPORT = "multipart/report";
	public static final String                MULTIPART_SIGNED = "multipart/signed";
	public static final String                    OCTET_STREAM = "octet-stream";
	public static final String                      PKCS7_MIME = "pkcs7-mime";
	public static final String                 PKCS7_SIGNATURE = "pkcs7-signature";
	public static final String                           PLAIN = "plain";
	public static final String                          RFC822 = "rfc822";
	public static final String                  RFC822_HEADERS = "rfc822-headers";
	/**
	 * Although it is listed with the type pieces, this names the report-type parameter of a
	 * multipart/report Content-Type, not a type.
	 */
	public static final String                     REPORT_TYPE = "report-type";
	
	public static final String                            TEXT = "text";
	/**
	 * Built from pieces, giving "text/html"; TEXT_XML just below is a plain literal, and both
	 * kinds are equally constant.
	 */
	public static final String                       TEXT_HTML = TEXT + FORWARD_SLASH + HTML;
	public static final String                      TEXT_PLAIN = TEXT + FORWARD_SLASH + PLAIN;
	public static final String             TEXT_RFC822_HEADERS = TEXT + FORWARD_SLASH + RFC822_HEADERS;
	public static final String                        TEXT_XML = "text/xml";


	public static final String               X_CYCLONE_PROFILE = "x-cyclone-profile";
	public static final String                          X_GZIP = "x-gzip";
	public static final String                    X_PKCS7_MIME = "x-pkcs7-mime";
	public static final String               X_PKCS7_SIGNATURE = "x-pkcs7-signature";
	public static final String                    X_ROSETTANET = "x-RosettaNet";
	public static final String              X_ROSETTANET_AGENT = "x-rosettanet-agent";
	public static final String                             XML = "xml";
	/**
	 * Evaluates to "xml/mmd-generic", with xml as the top-level type rather than as a subtype.
	 */
	public static final String                 XML_MMD_GENERIC = XML + FORWARD_SLASH + "mmd-generic";

	// Common MIME type subtype constants
	public static final String                       FORM_DATA = "form-data";
	/**
	 * These subtype names serve as media types for multipart content: MimeMultipartAlternative
	 * passes ALTERNATIVE and MimeMultipartFormData passes FORM_DATA to the MimeMultipartContent
	 * constructor, and MimeMultipartFormData also uses FORM_DATA as the Content-Disposition type
	 * of each part.
	 */
	public static final String                           MIXED = "mixed";
	public static final String                     ALTERNATIVE = "alternative";
	public static final String                       MULTIPART = "multipart";
	public static final String                         RELATED = "related";
	public static final String                          REPORT = "report";
	public static final String                          SIGNED = "signed";
	/**
	 * These four are values of the smime-type parameter, whose name is SMIME_TYPE below.
	 */
	public static final String                SMIME_CERTS_ONLY = "certs-only";
	public static final String           SMIME_COMPRESSED_DATA = "compressed-data";
	public static final String            SMIME_ENVELOPED_DATA = "enveloped-data";
	public static final String               SMIME_SIGNED_DATA = "signed-data";
	
	/**
	 * Parameter names for Content-Type and Content-Disposition headers;
	 * MimeMultipartFormData.addField sets NAME, and FILENAME when present, on each part's
	 * Content-Disposition.
	 */
	public static final String                          ACTION = "action";
	public static final String                        BOUNDARY = "boundary";
	public static final String                         CHARSET = "charset";
	public static final String                        FILENAME = "filename";
	/**
	 * Names the multipart/signed parameter whose value is one of the MICALG_* strings below.
	 */
	public static final String                          MICALG = "micalg";
	public static final String                            NAME = "name";
	public static final String                        PROTOCOL = "protocol";
	public static final String             ROSETTANET_SUB_TYPE = "RNSubType";
	public static final String                      SMIME_TYPE = "smime-type";
	public static final String                           START = "start";
	public static final String                      START_INFO = "start-info";
	public static final String                            TYPE = "type";
	public static final String                         VERSION = "version";
	
	// Miscellaneous constants
	public static final String        CONTENT_DISPOSITION_TYPE = "attachment";
	/**
	 * Digest names are all lowercase; the SHA-2 sizes carry a hyphen but sha1 has none, so these
	 * strings cannot be derived from one another by a simple pattern.
	 */
	public static final String                      MICALG_MD5 = "md5";
	public static final String                     MICALG_SHA1 = "sha1";
	public static final String                   MICALG_SHA256 = "sha-256";
	public static final String                   MICALG_SHA384 = "sha-384";
	public static final String                   MICALG_SHA512 = "sha-512";
	
	/**
	 * File extensions by S/MIME content kind; SMIME_ENVELOPED_DATA_EXTENSION and
	 * SMIME_SIGNED_DATA_EXTENSION share "p7m", so an extension alone cannot tell those two kinds
	 * apart.
	 */
	public static final String      SMIME_CERTS_ONLY_EXTENSION = "p7c";
	public static final String SMIME_COMPRESSED_DATA_EXTENSION = "p7z";
	public static final String  SMIME_ENVELOPED_DATA_EXTENSION = "p7m";
	public static final String                      SMIME_FILE = "smime";
	public static final String       SMIME_SIGNATURE_EXTENSION = "p7s";
	public static final String     SMIME_SIGNED_DATA_EXTENSION = "p7m";
	
	// Headers
	public static final String                        AS2_FROM = "AS2-From";
	/**
	 * The AS2 and AS3 header names come in From, To and Version sets that differ only in their
	 * prefix.
	 */
	public static final String                          AS2_TO = "AS2-To";
	public static final String                     AS2_VERSION = "AS2-Version";

	public static final String                        AS3_FROM = "AS3-From";
	public static final String                          AS3_TO = "AS3-To";
	public static final String                     AS3_VERSION = "AS3-Version";

	/**
	 * Unlike the AS2 and AS3 sets above, this pair has no version header.
	 */
	public static final String                        ASX_FROM = "X-Cyclone-From";
	public static final String                          ASX_TO = "X-Cyclone-To";
	
	public static final String                   AUTHORIZATION = "Authorization";
	public static final String                      CONNECTION = "Connection";
	public static final String             CONTENT_DESCRIPTION = "Content-Description";
	public static final String             CONTENT_DISPOSITION = "Content-Disposition";
	public static final String                      CONTENT_ID = "Content-ID";
	public static final String                  CONTENT_LENGTH = "Content-Length";
	public static final String                CONTENT_LOCATION = "Content-Location";
	public static final String       CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	public static final String                    CONTENT_TYPE = "Content-Type";
	public static final String                            DATE = "Date";
	public static final String DISPOSITION_NOTIFICATION_OPTIONS = "Disposition-Notification-Options";
	public static final String     DISPOSITION_NOTIFICATION_TO = "Disposition-Notification-To";
	/**
	 * The unprefixed and X- prefixed feature header names are separate constants; looking up one
	 * does not find a header stored under the other.
	 */
	public static final String                 EDIINT_FEATURES = "EDIINT-Features";
	public static final String               X_EDIINT_FEATURES = "X-EDIINT-Features";
	public static final String                            FROM = "From";
	public static final String                            HOST = "Host";
	/**
	 * Header name for a message ID value such as the bracketed string that MessageId.toString
	 * builds.
	 */
	public static final String                      MESSAGE_ID = "Message-ID";
	public static final String                    MIME_VERSION = "Mime-Version";
	public static final String           ORIGINAL_CONTENT_TYPE = "Original-Content-Type";
	public static final String         RECEIPT_DELIVERY_OPTION = "Receipt-Delivery-Option";
	public static final String               RECIPIENT_ADDRESS = "Recipient-Address";
	public static final String                         SUBJECT = "Subject";
	public static final String                              TO = "To";
	public static final String                              CC = "Cc";

	public static final String                   TRUE_RECEIVER = "X-Cyclone-True-Receiver";
	public static final String                     TRUE_SENDER = "X-Cyclone-True-Sender";
	
	// RosettaNet headers
	public static final String                RN_RESPONSE_TYPE = "x-RN-Response-Type";
	public static final String                      RN_VERSION = "x-RN-Version";
	/**
	 * RN_TO and RN_FROM are assigned from TO and FROM, so they are the same "To" and "From" header
	 * names, and any change to those carries over.
	 */
	public static final String                           RN_TO = TO;
	public static final String                         RN_FROM = FROM;
	
	// Content Transfer Encodings
	public static final String                   ENCODING_7BIT = "7bit";
	/**
	 * Together with ENCODING_7BIT, these are the five encoding strings that
	 * MimeContent.setContentTransferEncoding lists as accepted.
	 */
	public static final String                   ENCODING_8BIT = "8bit";
	public static final String                 ENCODING_BASE64 = "base64";
	public static final String                 ENCODING_BINARY = "binary";
	public static final String       ENCODING_QUOTED_PRINTABLE = "quoted-printable";

	// Document classifications
	public static final String                        TRADACOM = "TRADACOMS";
	public static final String                             X12 = "X12";
	public static final String                          Binary = "Binary";
	/**
	 * The upper-case document class "XML", kept apart from the lowercase XML subtype constant
	 * above, which has a different value.
	 */
	public static final String              XML_DOCUMENT_CLASS = "XML";
	public static final String          RECEIPT_DOCUMENT_CLASS = "Receipt";
	
	// Miscellaneous
	public static final String             AUTHORIZATION_BASIC = "Basic";
	/**
	 * Value for the Connection header named by CONNECTION; AUTHORIZATION_BASIC above is the scheme
	 * word placed in the Authorization header.
	 */
	public static final String                CONNECTION_CLOSE = "close";
	public static final String                   NOT_AVAILABLE = "NA";
}
