/*
 * Represents a PKI body whose whole content is an ASN.1 NULL. decode only checks that type, and
 * toASN1Object returns a new NULL every time.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.NULL;

/**
 * A PKIBody whose content is NULL, such as PKIConfirmContent.
 */
public class NULLBody implements PKIBody {

	public NULLBody() {
	}

	public NULLBody(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Any other type is rejected with an error naming the type received. A NULL carries no
		// data to store.
		if (!(obj instanceof NULL)) {
			throw new CodingException("Expected NULL body, got " + obj.getTypeName());
		}
	}

	public ASN1Object toASN1Object() {
		return new NULL();
	}

	public String toString() {
		return "NULL";
	}
}
