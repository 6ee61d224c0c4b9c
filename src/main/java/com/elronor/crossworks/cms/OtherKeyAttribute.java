/*
 * Only the no-argument constructor yields an instance, since decode and toASN1Object throw
 * UnsupportedOperationException rather than the CodingException they declare.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;

/**
 * Placeholder for the CMS OtherKeyAttribute type; encoding and decoding are
 * not supported.
 */
public class OtherKeyAttribute implements ASN1Type {

	public OtherKeyAttribute() {}
	
	public OtherKeyAttribute(ASN1Object anASN1Object) throws CodingException {
		// This constructor never finishes normally, because decode throws on every call.
		decode(anASN1Object);
	}
	
	public void decode(ASN1Object anASN1Object) throws CodingException {
		throw new UnsupportedOperationException("decode() not defined for OtherKeyAttribute");
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		throw new UnsupportedOperationException("toASN1Object() not defined for OtherKeyAtribute");
	}
	
}
