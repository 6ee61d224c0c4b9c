package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;

/**
 * A class for decoding OriginatorPublicKey from CMS messages.  Stub only
 * TODO - real implementation
 */
public class OriginatorPublicKey implements ASN1Type {

	/**
	 * Construction always throws CodingException, because decode always does.
	 */
	public OriginatorPublicKey(ASN1Object anASN1Object) throws CodingException {
		decode(anASN1Object);
	}
	
	public void decode(ASN1Object anASN1Object) throws CodingException {
		throw new CodingException("decode not implemented");
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		throw new CodingException("toASN1Object not implemented");
	}
	
}
