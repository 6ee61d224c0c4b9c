/*
 * Pairs a KeyAgreeRecipientIdentifier with the bytes of an encrypted key. An instance is either
 * decoded from a two-component SEQUENCE, or built from an issuer-and-serial or subject-key
 * identifier with the key supplied later through setEncryptedKey. isEncryptedFor lets a caller
 * pick the entry meant for a given certificate by delegating to the identifier's isMatch.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * ASN 1 definition of RecipientEncryptedKey:
 * 
 * <pre>
 *   RecipientEncryptedKey ::= SEQUENCE {
 *       rid KeyAgreeRecipientIdentifier,
 *       encryptedKey EncryptedKey 
 *   }
 * </pre>
 * 
 */
public class RecipientEncryptedKey implements ASN1Type {

	protected KeyAgreeRecipientIdentifier rid;
	protected byte[] encryptedKey;

	public RecipientEncryptedKey(ASN1Object anASN1Object) throws CodingException {
		decode(anASN1Object);
	}

	/**
	 * Leaves encryptedKey null until setEncryptedKey is called.
	 */
	public RecipientEncryptedKey(IssuerAndSerialNumber anIssuerAndSerialNumber) {
		rid = new KeyAgreeRecipientIdentifier(anIssuerAndSerialNumber);
	}

	public RecipientEncryptedKey(SubjectKeyIdentifier aSubjectKeyIdentifier) {
		// The SubjectKeyIdentifier is wrapped into a RecipientKeyIdentifier by the
		// KeyAgreeRecipientIdentifier constructor.
		rid = new KeyAgreeRecipientIdentifier(aSubjectKeyIdentifier);
	}

	public void decode(ASN1Object anASN1Object) throws CodingException {
		rid = new KeyAgreeRecipientIdentifier(anASN1Object.getComponentAt(0));
		// Component 1 must carry a byte array value, or the cast throws ClassCastException.
		encryptedKey = (byte[]) anASN1Object.getComponentAt(1).getValue();
	}

	public SecretKey decryptKey(AlgorithmIdentifier encryptionAlgorithm, PrivateKey privateKey)
			throws GeneralSecurityException {
		return null;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public boolean isEncryptedFor(X509Certificate recipientCert) {
		return rid.isMatch(recipientCert);
	}

	public void setEncryptedKey(byte[] anEncryptedKey) {
		encryptedKey = anEncryptedKey;
	}

	public ASN1Object toASN1Object() throws CodingException {
		// Writes rid first and the key second, matching the component order decode reads; the
		// chained calls rely on addComponent returning the SEQUENCE.
		return new SEQUENCE().addComponent(rid).addComponent(new OCTET_STRING(encryptedKey));
	}

}
