package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 Iso646String object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>Iso646String</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class ISO646String extends ASN1String {
	/**
	 * Default constructor
	 */
	protected ISO646String( ) {
		// Protected, so code outside the package and subclasses can only build an ISO646String
		// with an initial value.
		super( );
	}

	/**
	 * Constructor to create a new ASN.1 ISO646String with an initial value.
	 *
	 * @param  initialValue The
	 * new value of this ISO646String.
	 */
	public ISO646String( String initialValue ) {
		super( initialValue );
	}

	/**
	 * @return ASN.ISO646String
	 */
	public ASN getAsnType() {
		return ASN.ISO646String;
	}
}
