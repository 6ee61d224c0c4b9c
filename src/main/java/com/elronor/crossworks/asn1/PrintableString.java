package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 PrintableString object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>PrintableString</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class PrintableString extends ASN1String {
	/**
	 * Default constructor
	 */
	protected PrintableString( ) {
		// Protected, so code outside the package and subclasses can only build a PrintableString
		// with an initial value.
		super( );
	}
	/**
	 * Constructor to create a new ASN.1 PrintableString with an initial value.
	 *
	 * @param  initialValue The
	 * new value of this PrintableString.
	 */
	public PrintableString( String initialValue ) {
		super( initialValue );
	}
	/**
	 * @return ASN.PrintableString
	 */
	public ASN getAsnType() {
		return ASN.PrintableString;
	}
}
