package com.elronor.crossworks.asn1;

import java.util.Collection;

/**
 * Java representation of an ASN.1 SEQUENCE object.
 *
 * <br><nobr>ASN.1 definition:</nobr>
 * <br><code>SEQUENCE</code>
 *
 * @see ASN1Collection
 * @see ASN1Type
 * @see ASN1ObjectIdentifier
 */
public class SEQUENCE extends ASN1Collection {
	/**
	 * Constructor to create a new ASN.1 SEQUENCE.
	 *
	 */
	public SEQUENCE( ) {
		super( );
	}
	/**
	 * Constructor to create a new ASN.1 SEQUENCE.
	 *
	 * @param implicitTag Specifies whether this is an implicitly tagged
	 * SEQUENCE.
	 */
	public SEQUENCE( boolean implicitTag ) {
		super( implicitTag );
	}
	/**
	 * @return ASN.SEQUENCE
	 */
	public ASN getAsnType() {
		// In these classes SEQUENCE differs from SET only in the type reported here; element
		// handling comes from ASN1Collection.
		return ASN.SEQUENCE;
	}
	/**
	 * Constructor to create a new ASN.1 SEQUENCE
	 *
	 * @param values Must be an array of objects of type ASN1Type.
	 */
	public SEQUENCE( ASN1Type[] values ) throws CodingException {
		// Construction can fail with CodingException, since the element checks belong to
		// ASN1Collection.
		super( values );
	}
	/**
	 * Constructor to create a new ASN.1 SEQUENCE
	 *
	 * @param values Must be an array of objects of type ASN1Object.
	 */
	public SEQUENCE( ASN1Object[] values ) throws CodingException {
		super( values );
	}
	/**
	 * Constructor to create a new ASN.1 SEQUENCE
	 *
	 * @param values Must be a collection of objects of type ASN1Type.
	 */
	public SEQUENCE( Collection values ) throws CodingException {
		super( values );
	}
}
