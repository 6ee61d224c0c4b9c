package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 UTF8String object.
 * <p>
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>UTF8String</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class UTF8String extends ASN1String {
	/**
	 * Default constructor
	 */
	protected UTF8String( ) {
		super( );
	}

	/**
	 * Constructor to create a new ASN.1 UTF8String with an initial value.
	 *
	 * @param  initialValue The new value of this UTF8String.
	 */
	public UTF8String( String initialValue ) {
		super( initialValue );
	}

	/**
	 * Returns the encoding used for extracting bytes from the string value when
	 * encoding the object.  Should be implemented by concrete classes,
	 * specifying the appropriate encoding for the strings allowable characters.
	 * This must the name of a Java character encoding scheme included with the
	 * Java platform.
	 */
	protected String getCharacterEncoding( ) {
		// A Java charset name, where each character becomes one to four bytes. For example, "é"
		// encodes as the two bytes C3 A9.
		return "UTF8";
	}

	/**
	 * @return ASN.UTF8String
	 */
	public ASN getAsnType( ) {
		return ASN.UTF8String;
	}
}
