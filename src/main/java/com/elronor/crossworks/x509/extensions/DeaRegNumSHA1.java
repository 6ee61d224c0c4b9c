/*
 * Carries a SHA1 digest as an extension value: the String constructor hashes its argument once,
 * decode takes the bytes from the ASN.1 object's value, and both toASN1Object and toString wrap
 * those bytes in an OCTET_STRING.
 */
package com.elronor.crossworks.x509.extensions;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA1 digest of the registrant number and DN serial number, held as an octet string.
 */
public class DeaRegNumSHA1 extends V3Extension {
	byte[] value;
	
	public DeaRegNumSHA1(){
	}
	public DeaRegNumSHA1(String registrantNumberAndDnSerialNumber){
		try {
			MessageDigest digest =  AlgorithmIdentifier.sha1.getMessageDigest();
			// StringUtil.encode turns the text into bytes before hashing; a SHA1 digest is always
			// 20 bytes long.
			this.value = digest.digest(StringUtil.encode(registrantNumberAndDnSerialNumber));
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA1 digest is turned into an unchecked exception, so this constructor
			// declares no checked exception.
			throw new RuntimeException("Unable to get a SHA1 message digest");
		} 
	}
	
	@Override
	public void decode(ASN1Object asnObj) throws CodingException {
		this.value = (byte[])asnObj.getValue();
	}

	@Override
	public ObjectID getObjectID() {
		return ObjectID.id_dea_RegNumSHA1;
	}

	public byte[] getValue() {
		return value;
	}
	public void setValue(byte[] value) {
		this.value = value;
	}
	@Override
	public ASN1Object toASN1Object() throws CodingException {
		return new OCTET_STRING(value);
	}

	public String toString(){
		return new OCTET_STRING(this.value).toString();
	}
}
