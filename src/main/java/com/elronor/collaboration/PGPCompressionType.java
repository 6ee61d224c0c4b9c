package com.elronor.collaboration;

import com.elronor.util.StringConstant;

import java.util.HashMap;

/**
 * PGPCompressionType defines the type of compression used to compress a PGP
 * message. The types are: UNCOMPRESSED - messages are not compressed. ZIP -
 * messages ARE ZIP compressed. ZLIB - messages are ZLIB compressed. BZIP2 -
 * messages are BZIP2 compressed.
 */
public class PGPCompressionType extends StringConstant {

	/* List of all the constants */
	private static HashMap<String, PGPCompressionType> constants = new HashMap<String, PGPCompressionType>();

	/* Uncompressed */
	public static final PGPCompressionType UNCOMPRESSED = new PGPCompressionType(
			"Uncompressed");

	/* zip compression */
	public static final PGPCompressionType ZIP = new PGPCompressionType("ZIP");

	/* zlib compression */
	public static final PGPCompressionType ZLIB = new PGPCompressionType("ZLIB");

	/* bzip2 */
	public static final PGPCompressionType BZIP2 = new PGPCompressionType(
			"BZIP2");

	/**
	 * Create a PGPCompressionType
	 */
	private PGPCompressionType(String typeName) {
		super(typeName);

		// constants is declared above the constant fields, so it already exists when these
		// constructors run during class initialization. Declaring it after them would cause a
		// NullPointerException here.
		constants.put(typeName, this);
	}

	/**
	 * Returns the PGPCompressionType corresponding to the passed String
	 * 
	 * @param type
	 *            String corresponding to the desired compression type, can be:
	 *            Uncompressed, ZIP, ZLIB or BZIP2.
	 * @return compression type, or null if the string is not a known type
	 */
	public static PGPCompressionType fromString(String type) {
		// Exact, case-sensitive lookup: "zip" or an unknown name returns null. The PGP column
		// factory uses this, so an unrecognized stored value loads as a null type.
		return constants.get(type);
	}

	/**
	 * Returns the corresponding constant associated with the passed compression
	 * algorithm id
	 * 
	 * @param compressType
	 *            ID of the compression algorithm
	 * @return Constant representing the compression
	 */
	public static CompressionType mapCompressionAlgorithm(int compressType) {

		/* If the compression type is zlib, return zlib compression */
		if (2 == compressType) {
			// Only ids 2 and 1 are recognized. Any other id falls through to uncompressed.
			return CompressionType.PGP_ZLIB;
		}

		/* Check for zip compression and return zip */
		else if (1 == compressType) {
			return CompressionType.PGP_ZIP;
		}

		/* All others are treated as uncompressed */
		return CompressionType.PGP_UNCOMPRESSED;
	}

	/**
	 * Returns the compression type represented by the passed code
	 * 
	 * @param compressType
	 *            Code of the compression type to return
	 * @return Compression type
	 */
	public static CompressionType mapCompressionType(
			PGPCompressionType compressType) {
		/* If this is the ZIP type return it */
		if (compressType == ZIP) {
			// Compared by identity, which holds because the only instances are the constants
			// above. BZIP2 and null both map to PGP_UNCOMPRESSED.
			return CompressionType.PGP_ZIP;
		}
		/* If this is a zlib type, return it */
		else if (compressType == ZLIB) {
			return CompressionType.PGP_ZLIB;
		}
		/* In all other cases use uncompressed */
		return CompressionType.PGP_UNCOMPRESSED;
	}
}
