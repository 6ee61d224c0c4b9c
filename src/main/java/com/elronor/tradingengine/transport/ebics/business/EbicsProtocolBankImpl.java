package com.elronor.tradingengine.transport.ebics.business;

import de.businesslogics.ebics.client.DifferingKeyDigestException;
import de.businesslogics.ebics.client.EbicsBankImpl;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.AuthenticationVersion;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionVersion;

import java.net.URL;

/**
 * EbicsProtocolBankImpl manages information for an individual Ebics Bank.
 * It also manages the Bank Key Information for a given Ebics Bank.
 */
public class EbicsProtocolBankImpl extends EbicsBankImpl 
	implements EbicsProtocolBank
{
	/**
	 * Local copies of the bank keys. They stay null until setBankKeys succeeds, even when digests
	 * were passed to the constructor.
	 */
	EncryptionPubKeyInfo		 encrKeyInfo = null;
	byte[] 						 encrDigest  = null;
	AuthenticationPubKeyInfo	 authKeyInfo = null;
	byte[] 						 authDigest  = null;

	/**
	 * <code>EbicsProtocolBankImpl</code> constructor
	 *
	 * @param hostId		The Host ID for this Bank
	 * @param url			The bank host's network address
	 */
	public EbicsProtocolBankImpl(String hostId, URL url)
	{
		// No versions or digests are given, so the bank keys must be supplied later through
		// setBankKeys.
		this(hostId, url, null, null, null, null);

	}

	/**
	 * <code>EbicsProtocolBankImpl</code> constructor
	 *
	 * @param hostId		The Host ID for this Bank
	 * @param url			The bank host's network address
	 */
	public EbicsProtocolBankImpl(String hostId, 
					   URL url, 
					   EncryptionVersion eVersion, 
					   byte[] encrDigest,
					   AuthenticationVersion aVersion, 
					   byte[] authDigest)
	{
		super(hostId, url, eVersion, encrDigest, aVersion, authDigest);
	}

	public EncryptionPubKeyInfo getEncryptionPubKeyInfo()
	{
		return encrKeyInfo;
	}

	public byte[] getEncrDigest()
	{
		return encrDigest;
	}

	public AuthenticationPubKeyInfo getAuthenticationPubKeyInfo()
	{
		return authKeyInfo;
	}

	public byte[] getAuthDigest()
	{
		return authDigest;
	}


	public void setBankKeys(EncryptionPubKeyInfo encrKeyInfo, 
						  byte[] encrDigest,
						  AuthenticationPubKeyInfo authKeyInfo, 
						  byte[] authDigest) 
		throws DifferingKeyDigestException
	{
		// The parent call goes first, so if it throws DifferingKeyDigestException the local fields
		// keep their previous values.
		super.setBankKeys(encrKeyInfo, encrDigest, authKeyInfo, authDigest);
		this.encrKeyInfo = encrKeyInfo;
		this.encrDigest  = encrDigest;
		this.authKeyInfo = authKeyInfo;
		this.authDigest  = authDigest;
		
	}
}
