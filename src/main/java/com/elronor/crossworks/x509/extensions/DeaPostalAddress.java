/*
 * Holds one address string as a certificate extension: decode reads it from the ASN.1 object's
 * value, and toASN1Object writes it back as a UTF8String under the id_dea_postalAddress object ID.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.UTF8String;

public class DeaPostalAddress extends V3Extension {
	String address;
	
	public DeaPostalAddress(){
	}
	public DeaPostalAddress(String registrantName){
		this.address = registrantName;
	}

	@Override
	public void decode(ASN1Object asnObj) throws CodingException {
		// The cast needs the decoded value to be a String; any other value type throws
		// ClassCastException.
		this.address = (String)asnObj.getValue();
	}

	@Override
	public ObjectID getObjectID() {
		return ObjectID.id_dea_postalAddress;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public ASN1Object toASN1Object() throws CodingException {
		return new UTF8String(this.address);
	}
	
	public String toString(){
		return this.address;
	}
}
