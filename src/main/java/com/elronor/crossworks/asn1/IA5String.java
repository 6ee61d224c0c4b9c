package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 IA5String object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>IA5String</code>
 *
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 *
 */
public class IA5String extends ASN1String {
	/**
	 * Default constructor
	 */
	protected IA5String( ) {
		// Protected, so code outside the package and subclasses must supply an initial value.
		super( );
	}
	/**
	 * Constructor to create a new ASN.1 IA5String with an initial value.
	 *
	 * @param  initialValue The
	 * new value of this IA5String.
	 */
	public IA5String( String initialValue ) {
		super( initialValue );
	}
	/**
	 * Constructor to create a new IA5String with initial value and
	 * implicity tag value.  Implicity tag is an example for which a primitive
	 * value not tagged with the universal tag may occur.
	 *
	 * @param implicitTag Sets the implicit tag property
	 * @param initialValue The new value of this IA5String.
	 *
	 */
	public IA5String( String initialValue, boolean implicitTag ) {
		// The value is set first, and the implicit-tag flag is applied afterwards through
		// setImplicitlyTagged rather than passed to the superclass constructor.
		super( initialValue );
		setImplicitlyTagged( implicitTag );
	}
	/**
	 * @return ASN.IA5String
	 */
	public ASN getAsnType() {
		return ASN.IA5String;
	}
}
