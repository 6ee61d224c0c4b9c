package com.elronor.crossworks.pgp;

import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.crossworks.certmgmt.ValidityPeriod;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Represents the parameters needed to create a new PGP keyset.
 * 
 */
public class SelfIssuedPGPCertificateParameters implements PersonalCertificateParameters {
	/**
	 * Values are stored as given with no checks. Algorithm names are validated only when the tag
	 * methods are called.
	 */
	protected String signingKeyAlg;
	protected String encyptionKeyAlg;
	protected int keyLength;
	protected ValidityPeriod validityPeriod;
	protected String realName;
	protected String emailAddress;
	protected String comment;

	/**
	 * Constructor.
	 * 
	 * @param signingKeyAlg
	 *            String representing the algorithm to be used to create signing keys. Valid values
	 *            are "DSA" and "RSA".
	 * @param encyptionKeyAlg
	 *            String representing the algorithm to be used to create encryption keys. Valid
	 *            values are "RSA" and "ELGAMAL".
	 * @param keyLength
	 *            the key length.
	 * @param validityPeriod
	 *            the length of time that this keyset will be valid for.
	 * @param realName
	 *            a string representing the real name of the person associated with this keyset.
	 * @param emailAddress
	 *            a string representing the person's email address to be associated with this
	 *            keyset.
	 * @param comment
	 *            the comment to be associated with this keyset.
	 */
	public SelfIssuedPGPCertificateParameters(String signingKeyAlg, String encyptionKeyAlg,
			int keyLength, ValidityPeriod validityPeriod, String realName, String emailAddress,
			String comment) {
		this.signingKeyAlg = signingKeyAlg;
		this.encyptionKeyAlg = encyptionKeyAlg;
		this.keyLength = keyLength;
		this.validityPeriod = validityPeriod;
		this.realName = realName;
		this.emailAddress = emailAddress;
		this.comment = comment;
	}

	/**
	 * Returns the key length to be used when creating certificate keys.
	 * 
	 * @return the key length to be used when creating certificate keys.
	 */
	public int getKeyLength() {
		return keyLength;
	}

	/**
	 * Returns the validity period to be used when creating certificate keys.
	 * 
	 * @return the validity period to be used when creating certificate keys.
	 */
	public ValidityPeriod getValidityPeriod() {
		return validityPeriod;
	}

	/**
	 * Returns the key algorithm to be used when creating the signing key.
	 * 
	 * @return the key algorithm to be used when creating the signing key.
	 */
	public String getSigningKeyAlg() {
		return signingKeyAlg;
	}

	/**
	 * Returns the encryption key algorithm to be used when creating the encyption key.
	 * 
	 * @return the encryption key algorithm to be used when creating the encyption key.
	 */
	public String getEncyptionKeyAlg() {
		return encyptionKeyAlg;
	}

	/**
	 * Returns the real name of the person associated with this keyset.
	 * 
	 * @return the real name of the person associated with this keyset.
	 */
	public String getRealName() {
		return realName;
	}

	/**
	 * Returns the e-mail address associated with this keyset.
	 * 
	 * @return the e-mail address associated with this keyset.
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Returns the comment associated with this keyset.
	 * 
	 * @return the comment associated with this keyset.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Returns the user identifier associated with this keyset. Returned string is synthesized from
	 * the real name, email address and comment information associated with this keyset.
	 * 
	 * @return the user identifier associated with this keyset.
	 */
	public String getUserId() {
		String id = getRealName();
		if ((id == null) || (id.trim().length() == 0)) {
			id = getEmailAddress();
		}
		if ((getComment() != null) && (getComment().trim().length() > 0)) {
			id += " (" + getComment() + ")";
		}
		if ((getEmailAddress() != null) && (getEmailAddress().trim().length() > 0)) {
			id += " <" + getEmailAddress() + ">";
		}
		return id;
	}

	/**
	 * Returns the integer value corresponding to the specified signing keyset algorithm string.
	 * 
	 * @return the integer value corresponding to the specified signing keyset algorithm string.
	 * @throws CertificateManagementException
	 *             if the keyset algorithm string is invalid.
	 */
	public int getSigningKeyAlgTag() throws CertificateManagementException {
		// Matching ignores case, so "rsa" also gives RSA_GENERAL. A null algorithm throws
		// NullPointerException before any CertificateManagementException.
		if (getSigningKeyAlg().equalsIgnoreCase("RSA")) {
			return PGPPublicKey.RSA_GENERAL;
		} else if (getSigningKeyAlg().equalsIgnoreCase("DSA")) {
			return PGPPublicKey.DSA;
		} else {
			throw new CertificateManagementException("Invalid signing key algorithm: "
					+ getSigningKeyAlg());
		}
	}

	/**
	 * Returns the integer value corresponding to the specified encryption keyset algorithm string.
	 * 
	 * @return the integer value corresponding to the specified encryption keyset algorithm string.
	 * @throws CertificateManagementException
	 *             if the keyset algorithm string is invalid.
	 */
	public int getEncryptionKeyAlgTag() throws CertificateManagementException {
		// RSA is accepted here and for signing. ELGAMAL is accepted only for encryption, and DSA
		// only for signing.
		if (getEncyptionKeyAlg().equalsIgnoreCase("ELGAMAL")) {
			return PGPPublicKey.ELGAMAL_ENCRYPT;
		} else if (getEncyptionKeyAlg().equalsIgnoreCase("RSA")) {
			return PGPPublicKey.RSA_GENERAL;
		} else {
			throw new CertificateManagementException("Invalid encryption key algorithm: "
					+ getEncyptionKeyAlg());
		}
	}
}
