/*
 * Names a certificate by the issuer and serial number that together identify it, as the oldCertID
 * registration control. It can be built from a certificate or decoded from the two-component
 * CertId sequence, and it always reports the control's object identifier through getID.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.X509Certificate;

import java.math.BigInteger;

/**
 * <pre>
 * OldCertId ::= CertId
 * CertId ::= SEQUENCE { issuer GeneralName, serialNumber INTEGER }
 * </pre>
 * (RFC 4211) registration control naming the certificate that an update replaces.
 */
public class OldCertID implements Control {

	private GeneralName issuer;
	private BigInteger serialNumber;

	public OldCertID(X509Certificate certificate) {
		// The certificate's issuer name is wrapped as a directoryName GeneralName, the choice used
		// for an X.500 distinguished name.
		this.issuer = new GeneralName(GeneralName.DIRECTORYNAME, certificate.getIssuer());
		// With the issuer, the serial number makes the pair that identifies exactly one
		// certificate from that issuer.
		this.serialNumber = certificate.getSerialNumber();
	}

	public OldCertID(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Component 0 is the issuer GeneralName and component 1 the serial INTEGER, whose value is
		// read as a BigInteger.
		issuer = new GeneralName(obj.getComponentAt(0));
		serialNumber = (BigInteger) obj.getComponentAt(1).getValue();
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(issuer.toASN1Object());
		seq.addComponent(new INTEGER(serialNumber));
		return seq;
	}

	public ObjectID getID() {
		// The identifier that pairs this value with its control type when controls are listed.
		return ObjectID.id_regCtrl_oldCertID;
	}

	public GeneralName getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public String toString() {
		return "issuer=" + issuer + ", serialNumber=" + serialNumber;
	}
}
