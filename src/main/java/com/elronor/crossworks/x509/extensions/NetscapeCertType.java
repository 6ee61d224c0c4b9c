/*
 * Holds the Netscape certificate-type extension as a bit string. decode wraps the input in an ASN1
 * and keeps its BIT_STRING, which toASN1Object returns unchanged and toString prints.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

public class NetscapeCertType extends V3Extension {

	private ASN1 _netscapeCertType;

	private BIT_STRING certType;

	public NetscapeCertType () {
	}

	public void decode(ASN1Object asn1Object) throws CodingException {
		this._netscapeCertType = new ASN1(asn1Object);
		// The cast requires the decoded value to be a BIT_STRING; any other type raises a
		// ClassCastException here.
		this.certType = (BIT_STRING)this._netscapeCertType.toASN1Object();
	}

	public ObjectID getObjectID() {
		return ObjectID.netscapeCertType;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return(certType);
	}

	public String toString () {
		StringBuffer buf = new StringBuffer ();
		buf.append(certType.toString());
		return buf.toString();
	}

}
