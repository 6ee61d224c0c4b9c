/*
 * Holds the identifier of a CMS signer, either an IssuerAndSerialNumber or a SubjectKeyIdentifier,
 * stored as the current choice of the ASN1Choice base. Setters replace the choice using a
 * certificate, and the query methods test its runtime type.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

public class X509CertificateIdentifierChoice extends ASN1Choice {

	public X509CertificateIdentifierChoice() {

	}

	public X509CertificateIdentifierChoice(ASN1Type subjectKeyOrIssuerAndSerialNumber) {
		super(subjectKeyOrIssuerAndSerialNumber);
	}

	public X509CertificateIdentifierChoice(ASN1Object anASN1Object) throws CodingException {
		super(anASN1Object);
	}

	/**
	 * Only an IssuerAndSerialNumber choice is compared against the certificate; a null choice
	 * yields false.
	 */
	public boolean isMatch(X509Certificate cert) {
		if (getChoice() instanceof IssuerAndSerialNumber) {
			return ((IssuerAndSerialNumber) getChoice()).isMatch(cert);
		}
		if (getChoice() instanceof SubjectKeyIdentifier) {
			throw new IllegalArgumentException(
					"SubjectKeyIdentifier.match(X509Certificate) not implemented yet.");
		}
		return false;
	}

	public void setIssuerAndSerialNumber(X509Certificate cert) {
		setChoice(new IssuerAndSerialNumber(cert));
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		// Returns null instead of failing when the choice is unset or is a SubjectKeyIdentifier.
		return isIssuerAndSerialNumber() ? (IssuerAndSerialNumber) getChoice() : null;
	}

	public void setSubjectKeyIdentifier(X509Certificate cert) {
		setChoice(cert.getSubjectKeyIdentifier());
	}

	public boolean isIssuerAndSerialNumber() {
		return getChoice() instanceof IssuerAndSerialNumber;
	}

	public boolean isSubjectKeyIdentifier() {
		return getChoice() instanceof SubjectKeyIdentifier;
	}

	protected ASN1ChoiceMap getDefaultChoiceMap() {
		Class[] classMap = new Class[1];
		classMap[0] = SubjectKeyIdentifier.class;
		return new ASN1ChoiceMap(IssuerAndSerialNumber.class, classMap);
	}

	public String toString() {
		// When no choice is set, a fixed text is returned instead of calling toString on null.
		if (getChoice() != null) {
			return getChoice().toString();
		}
		return "No certificate identifier";
	}
}
