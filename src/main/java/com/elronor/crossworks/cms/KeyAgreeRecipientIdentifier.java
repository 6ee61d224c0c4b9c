/*
 * Identifies a key-agreement recipient either by issuer and serial number or by a
 * RecipientKeyIdentifier. The certificate and SubjectKeyIdentifier constructors wrap their
 * argument into one of those two forms. isMatch then hands the certificate test to whichever form
 * was chosen.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

/**
 * Choice between an IssuerAndSerialNumber and a context-specific
 * RecipientKeyIdentifier.
 */
public class KeyAgreeRecipientIdentifier extends ASN1Choice {

	public KeyAgreeRecipientIdentifier(ASN1Object anASN1Object) throws CodingException {
		super(anASN1Object);
	}

	public KeyAgreeRecipientIdentifier(IssuerAndSerialNumber issuerAndSerialNumber) {
		super(issuerAndSerialNumber);
	}

	public KeyAgreeRecipientIdentifier(RecipientKeyIdentifier recipientKeyIdentifier) {
		super(recipientKeyIdentifier);
	}

	public KeyAgreeRecipientIdentifier(SubjectKeyIdentifier aSubjectKeyIdentifier) {
		this(new RecipientKeyIdentifier(aSubjectKeyIdentifier));
	}

	public KeyAgreeRecipientIdentifier(X509Certificate aCertificate) {
		this(new IssuerAndSerialNumber(aCertificate));
	}

	/**
	 * IssuerAndSerialNumber is the default untagged choice, and RecipientKeyIdentifier is the only
	 * alternative.
	 */
	protected ASN1ChoiceMap getDefaultChoiceMap() {
		return new ASN1ChoiceMap(IssuerAndSerialNumber.class,
				new Class[] { RecipientKeyIdentifier.class }, true);
	}

	/**
	 * Any choice that is not an IssuerAndSerialNumber is cast to RecipientKeyIdentifier, so no
	 * third type may be stored here.
	 */
	public boolean isMatch(X509Certificate recipientCert) {
		if (getChoice() instanceof IssuerAndSerialNumber)
			return ((IssuerAndSerialNumber) getChoice()).isMatch(recipientCert);
		else
			return ((RecipientKeyIdentifier) getChoice()).isMatch(recipientCert);
	}

}
