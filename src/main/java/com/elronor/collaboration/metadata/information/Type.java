package com.elronor.collaboration.metadata.information;

/**
 * Metadata type
 *
 */
public enum Type {
	/**
	 * Boolean
	 */
	BOOLEAN,
	/**
	 * Enumeration
	 */
	ENUMERATION,
	/**
	 * Hexa
	 */
	HEXA,
	/**
	 * Integer
	 */
	INTEGER,
	/**
	 * List
	 */
	LIST,
	/**
	 * String
	 */
	STRING;
}
