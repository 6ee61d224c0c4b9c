/*
 * Holds the PKIArchiveOptions registration control, handling only the [2] BOOLEAN choice. decode
 * rejects the other two choices, and toASN1Object always writes [2] with the stored flag. getID
 * supplies the control's identifier, which pairs the value with its type.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BOOLEAN;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.ObjectID;

/**
 * <pre>
 * PKIArchiveOptions ::= CHOICE {
 *   encryptedPrivKey     [0] EncryptedKey,
 *   keyGenParameters     [1] KeyGenParameters,
 *   archiveRemGenPrivKey [2] BOOLEAN }
 * </pre>
 * (RFC 4211) registration control; only archiveRemGenPrivKey, asking the CA to archive the
 * private key it generates, is built.
 */
public class PKIArchiveOptions implements Control {

	/**
	 * When true, it asks the CA to archive a private key that the CA itself generates.
	 */
	private boolean archiveRemGenPrivKey;

	public PKIArchiveOptions(boolean archiveRemGenPrivKey) {
		this.archiveRemGenPrivKey = archiveRemGenPrivKey;
	}

	public PKIArchiveOptions(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		ContextSpecific choice = (ContextSpecific) obj;
		// The encryptedPrivKey [0] and keyGenParameters [1] choices cannot be read, so they fail
		// here with the tag named.
		if (choice.getTag() != 2) {
			throw new CodingException("Unsupported PKIArchiveOptions choice [" + choice.getTag() + "]");
		}
		// The tagged content is read back as a BOOLEAN and unboxed. A value that is not a BOOLEAN
		// fails in this conversion.
		archiveRemGenPrivKey = ((Boolean) choice.getValueAs(com.elronor.crossworks.asn1.ASN.BOOLEAN).getValue()).booleanValue();
	}

	public ASN1Object toASN1Object() {
		// The only choice written is [2], matching the only choice decode accepts.
		return new ContextSpecific(2, new BOOLEAN(archiveRemGenPrivKey, true));
	}

	public ObjectID getID() {
		return ObjectID.id_regCtrl_pkiArchiveOptions;
	}

	public boolean isArchiveRemGenPrivKey() {
		return archiveRemGenPrivKey;
	}

	public String toString() {
		return "archiveRemGenPrivKey=" + archiveRemGenPrivKey;
	}
}
