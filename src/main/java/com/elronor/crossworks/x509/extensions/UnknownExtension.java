/*
 * Carries an extension with any object identifier without interpreting it. The caller supplies the
 * OID, decode keeps the value in an ASN1 wrapper, and toASN1Object returns that wrapper's encoding
 * unchanged.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

/** UnknownExtension provides a method for dealing with non-standard
* X509v3 certificate extensions.
*/
public class UnknownExtension extends V3Extension {

	private ASN1 _unknownExtension;

	private ObjectID _oid;

	public UnknownExtension(ObjectID oid) {
		_oid = oid;
	}

	/**
	 * This constructor sets no OID, so getObjectID returns null for instances built this way.
	 */
	public UnknownExtension(ASN1Object anASN1Object) throws CodingException {
		decode(anASN1Object);
	}

	public UnknownExtension(ObjectID oid, ASN1Object anASN1Object) throws CodingException {
		this._oid = oid;
		decode(anASN1Object);
	}

	public void decode(ASN1Object anASN1Object) throws CodingException {
		_unknownExtension = new ASN1 (anASN1Object);
	}

	public ObjectID getObjectID() {
		return _oid;
	}

	public String getName() {
		return _oid.getName();
	}

	public ASN1Object toASN1Object() {
		return _unknownExtension.toASN1Object();
	}

}
