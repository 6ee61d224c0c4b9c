package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * KeyAgreeRecipientInfo - requires key agreement algorithms (Diffie Hellman or
 * KEA) which are not currently supported.
 * 
 * ASN 1 definition of KeyAgreeRecipientInfo:
 * 
 * <pre>
 *   KeyAgreeRecipientInfo ::= SEQUENCE {
 *        version CMSVersion,  -- always set to 3
 *        originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *        ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *        keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *        recipientEncryptedKeys RecipientEncryptedKeys
 *   }
 * </pre>
 * 
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

	protected OriginatorIdentifierOrKey originator;
	protected AlgorithmIdentifier keyEncryptionAlgorithm;
	protected RecipientEncryptedKey[] recipientEncryptedKeys;

	public void decode(ASN1Object anASN1Object) throws CodingException {
		// decoding is not implemented
	}

	/**
	 * Returns null when no encrypted keys are present or none is meant for recipientCert. The
	 * first matching entry is the one decrypted.
	 */
	public SecretKey decryptKey(X509Certificate recipientCert, PrivateKey aPrivateKey)
			throws GeneralSecurityException {
		if (recipientEncryptedKeys == null)
			return null;
		for (RecipientEncryptedKey recipientEncryptedKey : recipientEncryptedKeys) {
			if (recipientEncryptedKey.isEncryptedFor(recipientCert))
				return recipientEncryptedKey.decryptKey(keyEncryptionAlgorithm, aPrivateKey);
		}
		return null;
	}

	public void encryptKey(SecretKey aSecretKey) throws GeneralSecurityException {

	}

	/**
	 * Fixed at 3, as the definition above requires.
	 */
	public int getVersion() {
		return 3;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return null;
	}

	public X509CertificateIdentifierChoice getRecipientIdentifier() {
		return null;
	}
}
