package com.elronor.tradingengine.transport.ebics.business;

import de.businesslogics.ebics.client.EbicsBank;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;

/**
 * The Interface class which documents which methods we should expect
 * from all the various implementations of EbicsProtocolBank.
 */
public interface EbicsProtocolBank
	extends EbicsBank 
{
	/**
	 * Bank key information and digests; the shown implementation returns null for each until
	 * setBankKeys has been called.
	 */
	public abstract EncryptionPubKeyInfo		getEncryptionPubKeyInfo();
	public abstract byte[]						getEncrDigest();
	public abstract AuthenticationPubKeyInfo	getAuthenticationPubKeyInfo();
	public abstract byte[]						getAuthDigest();
}
