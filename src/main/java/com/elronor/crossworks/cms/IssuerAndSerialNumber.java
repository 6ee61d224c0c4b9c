/*
 * Holds the issuer name and serial number pair that identifies one certificate. It can be built
 * from the two values, copied from a certificate, or decoded from DER bytes or an ASN1Object.
 * toASN1Object writes a SEQUENCE of issuer then INTEGER serial, the same component order that
 * decode reads back. isMatch and equals compare this pair against a certificate or another
 * instance.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;

import java.math.BigInteger;

public class IssuerAndSerialNumber implements ASN1Type {

	/*
	 *  Attributes
	 */

	private X500Name issuer;
	private BigInteger serialNumber;
	
	/*
	 *  Construction
	 */
	
	public IssuerAndSerialNumber() {
		
		super();
		
	}
	
	public IssuerAndSerialNumber(X500Name issuer, BigInteger serialNumber) {
		this();
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}
	
	public IssuerAndSerialNumber(X509Certificate cert) {
		this();
		this.issuer = cert.getIssuer();
		this.serialNumber = cert.getSerialNumber();
	}
	
	public IssuerAndSerialNumber(byte[] encoded) throws CodingException {
		this();
		// The bytes are parsed into an ASN1 wrapper first, and its ASN1Object form is then handed
		// to decode.
		ASN1 _certId = new ASN1(encoded);
		if(_certId != null) {
			decode(_certId.toASN1Object());
		}
	}
	
	public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
		this();
		decode(obj);
	}
	
	/*
	 *  Implementation of ASN1Type
	 */
	
	public void decode(ASN1Object obj) throws CodingException {
		// Expects component 0 to be the issuer name and component 1 an INTEGER whose value is a
		// BigInteger; any other value type fails the cast with ClassCastException.
		issuer = new X500Name(obj.getComponentAt(0));
		serialNumber = (BigInteger)obj.getComponentAt(1).getValue();
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE obj = new SEQUENCE();
		obj.addComponent(issuer.toASN1Object());
		obj.addComponent(new INTEGER(serialNumber));
		return obj;
	}
	
	/*
	 *  General
	 */
	
	public byte[] getEncoded() throws CodingException {
		return DerCoder.encode(toASN1Object());
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Prints the serial number first, then the issuer, each on its own line.
		buf.append(serialNumber).append("\n");
		buf.append(issuer).append("\n");
		return buf.toString();
	}
	
	public X500Name getIssuer() {
		return issuer;
	}
	
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public boolean isMatch(X509Certificate cert) {
		// compareTo tests the serial numerically, so the match depends only on the number's value;
		// a null issuer or serial throws NullPointerException.
		return (issuer.equals(cert.getIssuer())
			&& serialNumber.compareTo(cert.getSerialNumber()) == 0);
	}
	
	/*
	 *  Overrides
	 */
	
	public byte[] getFingerprint() {
		// Stays null when encoding throws CodingException, so callers must handle a null
		// fingerprint.
		byte[] fingerprint = null;
		try {
			ASN1 _certId = new ASN1(toASN1Object());
			fingerprint = _certId.fingerprint();			
		} catch(CodingException ignore) {}
		return fingerprint;
	}
	
	@Override
	public boolean equals(Object anObject) {
		if(this == anObject) {
			return true;
		}
		// Compares exact classes, so a subclass instance never equals a plain
		// IssuerAndSerialNumber.
		if(anObject == null || anObject.getClass() != getClass()) {
			return false;
		}
		IssuerAndSerialNumber isn = (IssuerAndSerialNumber)anObject;
		return (issuer.equals(isn.getIssuer())
				&& serialNumber.equals(isn.getSerialNumber()));
	}

	@Override
	public int hashCode() {
		// look into this if you ever need to use IssuerAndSerialNumbers in a
		// hashtable
		assert false : "hashCode not designed";
		return 42;
	}
}
