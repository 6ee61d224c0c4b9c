/*
 * Defines what each recipient type must supply: its version, key encryption and decryption, and
 * its recipient identifier. isVersionZero is derived from getVersion.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * Base class for the CMS RecipientInfo types.
 * 
 * 
 */
public abstract class RecipientInfo implements ASN1Type {

	/*
	 *  Business Methods
	 */

	public boolean isVersionZero() {

		return getVersion() == 0;

	}

	public abstract void encryptKey(SecretKey aSecretKey) throws GeneralSecurityException;

	public abstract int getVersion();

	/**
	 * The implementation shown for key transport returns null when recipientCert does not match
	 * its recipient identifier.
	 */
	public abstract SecretKey decryptKey(X509Certificate recipientCert, PrivateKey aPrivateKey)
			throws GeneralSecurityException;

	public abstract X509CertificateIdentifierChoice getRecipientIdentifier();

}
