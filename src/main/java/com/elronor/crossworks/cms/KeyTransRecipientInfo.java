package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X509Certificate;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The KeyTransRecipientInfo type represents the transport of a content
 * encryption key to the recipient identified by an instance of the
 * X509CertificateIdentifierChoice class.
 * 
 * 
 */
public class KeyTransRecipientInfo extends RecipientInfo {

	/*
	 *  Attributes
	 */

	protected int version;
	/**
	 * Together with version, this must keep the pairing that validate checks: version 0 with
	 * issuer and serial number, version 2 with subject key identifier.
	 */
	protected X509CertificateIdentifierChoice recipientIdentifier;
	protected AlgorithmIdentifier keyEncryptionAlgorithm;
	protected byte[] encryptedKey;
	protected X509Certificate certificate;

	/*
	 *  Construction
	 */

	public KeyTransRecipientInfo() {

		super();

	}

	public KeyTransRecipientInfo(ASN1Object anASN1Object) throws CodingException {

		this();
		decode(anASN1Object);

	}

	/**
	 * Construct a KeyTransRecipientInfo given the recipient's certificate and
	 * encryption algorithm to use.
	 */
	public KeyTransRecipientInfo(X509Certificate aCertificate, AlgorithmIdentifier anAlgorithmIdentifier) {
		this(aCertificate, anAlgorithmIdentifier, true);
	}

	/**
	 * Construct a KeyTransRecipientInfo given the recipient's certificate and
	 * encryption algorithm to use and whether or not the certificate should be
	 * identified by issuer and serial number or by subject key identifier.
	 */
	public KeyTransRecipientInfo(
		X509Certificate aCertificate,
		AlgorithmIdentifier anAlgorithmIdentifier,
		boolean useIssuerAndSerialNumber) {

		this();
		// Must exist before setCertificate, which writes the identifier into it.
		recipientIdentifier = new X509CertificateIdentifierChoice();
		// Also sets version to match the identifier kind chosen.
		setCertificate(aCertificate, useIssuerAndSerialNumber);
		setKeyEncryptionAlgorithm(anAlgorithmIdentifier);

	}

	/*
	 *  Business Methods
	 */

	/**
	 * Sets the certificate member field without modifying the
	 * X509CertificateIdentifier member field.
	 *
	 */
	protected void basicSetCertificate(X509Certificate aCertificate) {

		if (aCertificate == null) {

			throw new IllegalArgumentException("aCertificate cannot be null");

		}

		certificate = aCertificate;

	}

	/**
	 * Decrypts the contained data encryption key with the provided private key.
	 * Returns null if recipientCert does not match the recipient identifier.
	 */
	public SecretKey decryptKey(X509Certificate recipientCert, PrivateKey aPrivateKey)
			throws GeneralSecurityException {
		// A null recipientCert skips the identifier check and decrypts directly. A non-matching
		// certificate yields null, not an exception.
		if (recipientCert != null && !recipientIdentifier.isMatch(recipientCert)) {
			return null;
		}

		final Cipher cipher = keyEncryptionAlgorithm.createCipher();
		cipher.init(Cipher.DECRYPT_MODE, aPrivateKey);
		// The recovered key bytes are labelled "RAW". The caller must apply them with the actual
		// content cipher.
		return new SecretKeySpec(cipher.doFinal(encryptedKey), "RAW");
	}

	/*
	 *  Implementation of ASN1Type
	 */

	public void decode(ASN1Object anASN1Object) throws CodingException {

		// The components are read as version (0), recipient identifier (1), key encryption
		// algorithm (2) and encrypted key (3).
		recipientIdentifier = new X509CertificateIdentifierChoice(anASN1Object.getComponentAt(1));

		version = ((BigInteger) anASN1Object.getComponentAt(0).getValue()).intValue();

		keyEncryptionAlgorithm = new AlgorithmIdentifier(anASN1Object.getComponentAt(2));
		encryptedKey = (byte[]) anASN1Object.getComponentAt(3).getValue();

		// This runs only after every field is set, since it checks version against the decoded
		// identifier.
		validate();

	}

	/**
	 * Encrypts the given data encryption key with the
	 * KeyTransRecipientInfo's keyEncryptionAlgorithm and the
	 * KeyTransRecipientInfo's certificate's public key.
	 */
	public void encryptKey(SecretKey aSecretKey) throws GeneralSecurityException {

		final Cipher cipher = keyEncryptionAlgorithm.createCipher();
		// Needs a certificate set through a constructor or setCertificate. decode never sets one.
		cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
		encryptedKey = cipher.doFinal(aSecretKey.getEncoded());

	}

	public byte[] getEncryptedKey() {

		return encryptedKey;

	}

	public X509CertificateIdentifierChoice getRecipientIdentifier() {

		return recipientIdentifier;

	}

	public int getVersion() {

		return version;

	}

	/**
	 * Sets the certificate and identifies it either by issuer and serial
	 * number or by subject key identifier.
	 */
	protected void setCertificate(X509Certificate aCertificate, boolean useIssuerAndSerialNumber) {

		basicSetCertificate(aCertificate);

		if (useIssuerAndSerialNumber) {

			setIssuerAndSerialNumber(aCertificate);

		} else {

			setSubjectKeyIdentifier(aCertificate);

		}

	}

	/**
	 * Sets the recipientIdentifier member field from the issuer and serial
	 * number contained in the certificate.
	 *
	 */
	public void setIssuerAndSerialNumber(X509Certificate aCertificate) {

		// Version 0 goes with issuer and serial number identification.
		recipientIdentifier.setIssuerAndSerialNumber(aCertificate);

		// set version
		version = 0;

	}

	/**
	 * Sets the keyEncryptionAlgorithm member field.
	 * Currently only sets rsaEncryption.
	 */ 
	protected void setKeyEncryptionAlgorithm(AlgorithmIdentifier anAlgorithmIdentifier) {

		if (anAlgorithmIdentifier == null) {

			throw new IllegalArgumentException("anAlgorithmIdentifier cannot be null");

		}

		// Only rsaEncryption is accepted. Anything else throws IllegalArgumentException before the
		// field changes.
		if (!anAlgorithmIdentifier.equals(AlgorithmIdentifier.rsaEncryption)) {

			throw new IllegalArgumentException(
				"Unsupported key encryption algorithm: " + anAlgorithmIdentifier.getName());

		}

		keyEncryptionAlgorithm = anAlgorithmIdentifier;

	}

	/**
	 * Sets the recipientIdentifier member field from the subject key
	 * identifier contained in the certificate.
	 *
	 */
	public void setSubjectKeyIdentifier(X509Certificate aCertificate) {

		// Version 2 goes with subject key identifier identification.
		recipientIdentifier.setSubjectKeyIdentifier(aCertificate);

		// set version
		version = 2;

	}

	/*
	 *  ASN1
	 */

	/**
	 * Returns an ASN1Object of a KeyTransRecipientInfo.
	 *
	 */
	public ASN1Object toASN1Object() throws CodingException {

		final SEQUENCE sequence = new SEQUENCE();
		// The component order must match the positions decode reads.
		sequence.addComponent(new INTEGER(getVersion()));
		sequence.addComponent(recipientIdentifier.toASN1Object());
		sequence.addComponent(keyEncryptionAlgorithm.toASN1Object());
		sequence.addComponent(new OCTET_STRING(encryptedKey));

		return sequence;

	}

	/*
	 *  General
	 */

	/**
	 * Returns a simple String representation of this KeyTransRecipientInfo.
	 */
	public String toString() {

		final StringBuffer buf = new StringBuffer();

		buf.append(getVersion() + "\n");
		buf.append(recipientIdentifier + "\n");
		buf.append(keyEncryptionAlgorithm + "\n");
		buf.append(Util.toString(encryptedKey, 0, 15) + "...\n");

		return buf.toString();

	}

	/**
	 * Performs simple validation of the KeyTransRecipientInfo.
	 */
	protected void validate() throws CodingException {

		// Only versions 0 and 2 are allowed, and each must agree with the identifier kind.
		if (getVersion() != 0 && getVersion() != 2) {

			throw new CodingException("Invalid version");

		}

		if (getVersion() == 0 && !recipientIdentifier.isIssuerAndSerialNumber()) {

			throw new CodingException("Version should be 0 if recipient " +
					"identifier is IssuerAndSerialNumber");

		}

		if (getVersion() == 2 && !recipientIdentifier.isSubjectKeyIdentifier()) {

			throw new CodingException("Version should be 2 if recipient " +
					"identifier is SubjectKeyIdentifier");

		}

	}

}
