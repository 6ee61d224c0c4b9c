/*
 * Holds the two tagged fields of a first-version initialization request body: an optional protocol
 * encryption key under [0] and the full certificate templates under [1]. decode walks the
 * components and places each one by its tag, and toASN1Object writes back only the fields that are
 * set, in tag order. The setters and getters let a caller fill the body before encoding or read it
 * after decoding.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.PublicKeyInfo;

/**
 * <pre>
 * InitReqContent ::= SEQUENCE {
 *   protocolEncKey    [0] SubjectPublicKeyInfo OPTIONAL,
 *   fullCertTemplates [1] FullCertTemplates }
 * </pre>
 * The body of an initialization request in the first version of the protocol.
 */
public class InitReqContent implements PKIBody {

	private PublicKeyInfo protocolEncryptionKey;
	private FullCertTemplates fullCertTemplates;

	public InitReqContent() {
	}

	public InitReqContent(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Both fields are reset first, so a field missing from the input stays null instead of
		// keeping an old value.
		protocolEncryptionKey = null;
		fullCertTemplates = null;
		for (int i = 0; i < obj.countComponents(); i++) {
			// Each component must be context-specific. A field is chosen by its tag, not by its
			// position, and a repeated tag leaves the last value in place.
			ContextSpecific field = (ContextSpecific) obj.getComponentAt(i);
			if (field.getTag() == 0) {
				protocolEncryptionKey = new PublicKeyInfo((ASN1Object) field.getValue());
			} else if (field.getTag() == 1) {
				// When there is no [1] component, fullCertTemplates remains null and toASN1Object
				// then leaves it out.
				fullCertTemplates = new FullCertTemplates((ASN1Object) field.getValue());
			} else {
				// Any tag other than 0 or 1 stops decoding with an error.
				throw new CodingException("Unsupported InitReqContent field [" + field.getTag() + "]");
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// A null field is skipped, so a body with neither field set encodes as an empty SEQUENCE.
		if (protocolEncryptionKey != null) {
			seq.addComponent(new ContextSpecific(0, protocolEncryptionKey.toASN1Object()));
		}
		if (fullCertTemplates != null) {
			seq.addComponent(new ContextSpecific(1, fullCertTemplates.toASN1Object()));
		}
		return seq;
	}

	public PublicKeyInfo getProtocolEncryptionKey() {
		return protocolEncryptionKey;
	}

	public void setProtocolEncryptionKey(PublicKeyInfo protocolEncryptionKey) {
		this.protocolEncryptionKey = protocolEncryptionKey;
	}

	public FullCertTemplates getFullCertTemplates() {
		return fullCertTemplates;
	}

	public void setFullCertTemplates(FullCertTemplates fullCertTemplates) {
		this.fullCertTemplates = fullCertTemplates;
	}

	public String toString() {
		// Prints only whether a protocol key is present, not the key itself.
		return "InitReqContent: protocolEncKey=" + (protocolEncryptionKey != null) + ", templates=" + fullCertTemplates;
	}
}
