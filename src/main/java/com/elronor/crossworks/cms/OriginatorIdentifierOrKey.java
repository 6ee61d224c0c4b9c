/*
 * Selects one of three forms for naming a message originator: issuer and serial number, a subject
 * key identifier, or an originator public key. Each constructor sets the choice directly from its
 * argument.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

/**
 * 
 * OriginatorIdentifierOrKey ::= CHOICE {
 *   issuerAndSerialnumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *   originatorKey [1] OriginatorPublicKey
 * }
 *
 */
public class OriginatorIdentifierOrKey extends ASN1Choice {
	
	public OriginatorIdentifierOrKey(IssuerAndSerialNumber anIssuerAndSerialNumber) {
		super(anIssuerAndSerialNumber);
	}
	
  public OriginatorIdentifierOrKey(OriginatorPublicKey anOriginatorPublicKey) {
    super(anOriginatorPublicKey);
  }
	
  public OriginatorIdentifierOrKey(SubjectKeyIdentifier aSubjectKeyIdentifier) {
    super(aSubjectKeyIdentifier);
  }

	/**
	 * IssuerAndSerialNumber is the default choice, followed by SubjectKeyIdentifier and then
	 * OriginatorPublicKey in that order.
	 */
	protected ASN1ChoiceMap getDefaultChoiceMap() {
		return new ASN1ChoiceMap(IssuerAndSerialNumber.class, new Class[] {
			SubjectKeyIdentifier.class,
			OriginatorPublicKey.class
		});
	}
	
}
