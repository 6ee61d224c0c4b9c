package com.elronor.collaboration;

import com.elronor.util.StringConstant;

import java.util.HashMap;

/**
 * This is a string enumeration type based on the com.elronor.util.StringConstant class.
 * It lists the known compression types.
 */
public class CompressionType extends StringConstant {
	
	/**
	 * Maps each type string to the constant created for it, used by {@link #fromString(String)}.
	 */
	private static HashMap<String, CompressionType> constants = new HashMap<String, CompressionType>();
	
	/** Indicates a message is not compressed. */
	public static final CompressionType NONE = new CompressionType("None");
	
	/** Indicates a message is ZIP compressed. */
	public static final CompressionType ZIP = new CompressionType("ZIP");
	
	/** Indicates a message is zlib compressed. */
	public static final CompressionType EDIINT_ZLIB = new CompressionType("EDIINT/ZLIB");
	
	/** Indicates a message is gzip compressed. */
	public static final CompressionType MIME_GZIP = new CompressionType("MIME/GZIP");
	
	/** Indicates a PGP message is uncompressed. */
	public static final CompressionType PGP_UNCOMPRESSED = new CompressionType("Uncompressed");
	
	/** Indicates a PGP message is ZIP compressed. */
	public static final CompressionType PGP_ZIP = new CompressionType("ZIP");
	
	/** Indicates a PGP message is ZLIB compressed. */
	public static final CompressionType PGP_ZLIB = new CompressionType("ZLIB");
	
	/** Indicates a PGP message is BZIP2 compressed. */
	public static final CompressionType PGP_BZIP2 = new CompressionType("BZIP2");

	/**
	 * Private constructor.
	 * 
	 * @param type the string name of the type.
	 */
	private CompressionType(String type) {
		// The string is handed to StringConstant before the constant is registered.
		super(type);
		// This relies on the map field being declared above the constants, so it already exists
		// when these static initializers run. Moving it below them gives a NullPointerException.
		// Constants sharing a string, such as ZIP and PGP_ZIP, replace each other here, so the one
		// created last is what fromString returns.
		constants.put(type, this);
	}
	
	/**
	 * Gets the appropriate constant for the given string.  If there isn't a constant for the string
	 * described, then this method will return null.
	 * 
	 * @param typeString The string to match to a type.
	 * 
	 * @return A CompressionType constant, or null.
	 */
	public static CompressionType fromString(String typeString) {
		// An unknown string or null returns null rather than throwing.
		return constants.get(typeString);
	}
	
}
