package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 GeneralString object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>GeneralString</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class GeneralString extends ASN1String {
	/**
	 * Default constructor
	 */
	protected GeneralString( ) {
		// Protected, so code outside the package and subclasses can only build a GeneralString
		// with an initial value.
		super( );
	}

	/**
	 * Constructor to create a new ASN.1 GeneralString with an initial value.
	 *
	 * @param  initialValue the new value of this GeneralString.
	 */
	public GeneralString( String initialValue ) {
		super( initialValue );
	}

	/**
	 * @return ASN.GeneralString
	 */
	public ASN getAsnType() {
		return ASN.GeneralString;
	}
}
