/*
 * Keeps the Netscape revocation URL extension as an opaque ASN1 wrapper without parsing it: decode
 * stores the input, and toASN1Object hands back its encoding.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

public class RevocationURL extends V3Extension {

	private ASN1 _revocationURL;

	public RevocationURL () {
	}


	public void decode(ASN1Object anASN1Object) throws CodingException {
		_revocationURL = new ASN1(anASN1Object);
	}


	public ObjectID getObjectID() {
		return ObjectID.netscapeRevocationURL;
	}


	public ASN1Object toASN1Object() throws CodingException {

		ASN1Object obj = null;

		// Encoding before decode has run throws a CodingException instead of returning null.
		if (_revocationURL != null)
			obj = _revocationURL.toASN1Object();
		else
			throw new CodingException("No X509 extension to encode");

		return obj;
	}
}
