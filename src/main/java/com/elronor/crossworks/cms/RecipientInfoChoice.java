package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * RecipientInfoChoice for CMS Enveloped Data.
 * ASN 1 definition of RecipientInfoChoice:
 * 
 * <pre>
 *   RecipientInfo ::= CHOICE { 
 *      ktri KeyTransRecipientInfo; 
 *      kari [1] KeyAgreeRecipientInfo; 
 *      kekri [2] KEKRecipientInfo 
 *   } 
 * </pre>
 * 
 * Note: This RecipientInfoChoice is currently limited to KeyTransRecipientInfo.
 * 
 */
public class RecipientInfoChoice extends ASN1Choice {

	/*
	 *  Contruction
	 */

	public RecipientInfoChoice() {

		super();

	}

	public RecipientInfoChoice(ASN1Object anASN1Object) throws CodingException {

		super(anASN1Object);

	}

	public RecipientInfoChoice(RecipientInfo initialChoice) {
		super(initialChoice);
	}

	/*
	 *  Business Methods
	 */

	public boolean isVersionZero() {

		return getVersion() == 0;

	}

	/*
	 *  Overrides
	 */

	protected ASN1ChoiceMap getDefaultChoiceMap() {

		// Only KeyTransRecipientInfo is mapped, with no tagged alternatives. Key agreement and KEK
		// recipient infos are not decoded through this choice.
		return new ASN1ChoiceMap(KeyTransRecipientInfo.class, new Class[] {});

	}

	/**
	 * Returns the version of the chosen RecipientInfo.
	 */
	public int getVersion() {

		// The current choice must be a RecipientInfo, or the cast throws ClassCastException.
		return ((RecipientInfo) getChoice()).getVersion();

	}

	/**
	 * Calls encryptKey on the chosen RecipientInfo.
	 */
	public void encryptKey(SecretKey aSecretKey) throws GeneralSecurityException {

		((RecipientInfo) getChoice()).encryptKey(aSecretKey);

	}

	/**
	 * Returns the String representation of the chosen RecipientInfo.
	 */
	public String toString() {

		return getChoice().toString();

	}

	/**
	 * Calls decryptKey on the chosen RecipientInfo.
	 */
	public SecretKey decryptKey(X509Certificate recipientCert, PrivateKey aPrivateKey)
			throws GeneralSecurityException {
		// A null result from the chosen RecipientInfo, which means the certificate did not match,
		// is passed straight through.
		return ((RecipientInfo) getChoice()).decryptKey(recipientCert, aPrivateKey);
	}

	/**
	 * Return the (possibly) identifying information for the recipient of this
	 * RecipientInfo.
	 */
	public X509CertificateIdentifierChoice getRecipientIdentifier() {
		// May be null. KeyAgreeRecipientInfo returns null here.
		return ((RecipientInfo) getChoice()).getRecipientIdentifier();
	}

}
