package com.elronor.crossworks.asn1;

import java.util.Collection;

/**
 * Java representation of an ASN.1 SET object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>SET</code>
 *
 * @see ASN1Collection
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 */
public class SET extends ASN1Collection {
	/**
	 * Constructor to create a new ASN.1 SET.
	 *
	 */
	public SET( ) {
		super( );
	}
	/**
	 * @return ASN.SET
	 */
	public ASN getAsnType() {
		// In these classes SET differs from SEQUENCE only in the type reported here; element
		// handling comes from ASN1Collection.
		return ASN.SET;
	}
	/**
	 * Constructor to create a new ASN.1 SET.
	 *
	 * @param implicitTag Specifies whether this is an implicitly tagged SET.
	 */
	public SET( boolean implicitTag ) {
		super( implicitTag );
	}
	/**
	 * Constructor to create a new ASN.1 SET
	 *
	 * @param values Must be an array of objects of type ASN1Type.
	 */
	public SET( ASN1Type[] values ) throws CodingException {
		// Construction can fail with CodingException, since the element checks belong to
		// ASN1Collection.
		super( values );
	}
	/**
	 * Constructor to create a new ASN.1 SET
	 *
	 * @param values Must be an array of objects of type ASN1Object.
	 */
	public SET( ASN1Object[] values ) throws CodingException {
		super( values );
	}
	/**
	 * Constructor to create a new ASN.1 SET
	 *
	 * @param values Must be a collection of objects of type ASN1Type.
	 */
	public SET( Collection values ) throws CodingException {
		super( values );
	}
}
