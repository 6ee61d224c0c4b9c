package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 T61String object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>T61String</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class T61String extends ASN1String {
	/**
	 * Default constructor
	 */
	protected T61String( ) {
		// Protected, so code outside the package and subclasses can only build a T61String with an
		// initial value.
		super( );
	}
	/**
	 * Constructor to create a new ASN.1 T61String with an initial value.
	 *
	 * @param  initialValue The
	 * new value of this T61String.
	 */
	public T61String( String initialValue ) {
		super( initialValue );
	}
	/**
	 * @return ASN.T61String
	 */
	public ASN getAsnType() {
		return ASN.T61String;
	}
}
