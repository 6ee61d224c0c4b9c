package com.elronor.tradingengine.transport.oftp.commands;

/**
 * This constants interface defines all of the constants used in the OFTP
 * Protocol.
 * 
 */
public interface OftpConstants
{
	/**
	 * Fixed Length Format
	 */
	public static final char FORMAT_FIXED = 'F';

	/**
	 * Variable Length Format
	 */
	public static final char FORMAT_VARIABLE = 'V';

	/**
	 * Alphanumeric Type
	 */
	public static final char TYPE_ALPHANUMERIC = 'X';

	/**
	 * Numeric Type
	 */
	public static final char TYPE_NUMERIC = '9';

	/**
	 * The String that designates the end of an OFTP command.
	 */
	public static final String CARRIAGE_RETURN = "\r";

	/**
	 * Version 1.3 of the OFTP Specification (RFC 2204).
	 */
	public static final int PROTOCOL_VERSION_1_3_RFC2204 = 1;

	/**
	 * Version 1.3 of the OFTP Specification (RFC 5024).
	 */
	public static final int PROTOCOL_VERSION_1_3_RFC5024 = 2;

	/**
	 * Version 1.4 of the OFTP Specification.
	 */
	public static final int PROTOCOL_VERSION_1_4 = 4;

	/**
	 * Version 2.0 of the OFTP Specification.
	 */
	public static final int PROTOCOL_VERSION_2 = 5;

	/**
	 * OftpCommand compares release levels with >=, so these values must stay in ascending version
	 * order.
	 */
	public static final char SEND_ONLY = 'S';
	public static final char RECEIVER_ONLY = 'R';
	public static final char SEND_AND_RECEIVER = 'B';

	/**
	 * The current century.
	 */
	public static final String CURRENT_CENTURY = "21";

	public static final String DATE_FORMAT = "yyMMdd";

	public static final String TIME_FORMAT = "HHmmss";

	/**
	 * Binary Fixed Length Format
	 */
	public static final char FILE_FORMAT_FIXED_FORMAT_BINARY = 'F';

	/**
	 * Binary Variable Length Format
	 */
	public static final char FILE_FORMAT_VARIABLE_FORMAT_BINARY = 'V';

	/**
	 * Binary Unstructured Format
	 */
	public static final char FILE_FORMAT_UNSTRUCTURED_BINARY = 'U';

	/**
	 * Text File Format
	 */
	public static final char FILE_FORMAT_TEXT = 'T';

	/**
	 * Encoding for ASC
	 */
	public static final String ENCODING_ISO646 = "US-ASCII";

	/**
	 * Encoding for UTF-8
	 */
	public static final String ENCODING_UTF8 = "UTF-8";

	/**
	 * Encoding for BINARY
	 */
	public static final String ENCODING_BINARY = "BINARY";

	/**
	 * Indicates a variable field length.
	 */
	public static final int VARIABLE_LENGTH = -2;

	/**
	 * Indicates no security is in use.
	 */
	public static final int SECURITY_NO_SECURITY = 0;

	/**
	 * Indicates that the file data buffers are encrypted.
	 */
	public static final int SECURITY_ENCRYPTED = 1;

	/**
	 * Indicates that the file data buffers are signed.
	 */
	public static final int SECURITY_SIGNED = 2;

	/**
	 * Indicates that the file data buffers are signed and encrypted.
	 */
	public static final int SECURITY_SIGNED_ENCRYPTED = 3;

	/**
	 * Indicates no cipher suite is used.
	 */
	public static final int CIPHER_SUITE_NONE = 0;

	/**
	 * Indicates the cipher suite is 3DES.
	 */
	public static final int CIPHER_SUITE_3DES = 1;

	/**
	 * Indicates the cipher suite is AES.
	 */
	public static final int CIPHER_SUITE_AES = 2;

	/**
	 * Indicates no compression is used.
	 */
	public static final int COMPRESSION_NONE = 0;

	/**
	 * Indicates ZLIB compression is used.
	 */
	public static final int COMPRESSION_ZLIB = 1;

	public static final int ENVELOPE_NONE = 0;

	public static final int ENVELOPE_CMS = 1;
}
