/*
 * Extends the EBICS client's partner contract with the collaboration party, the two certificates
 * and the encryption public key. EbicsUserImpl answers its own getEncrPubKey and getPartnerID
 * through this interface.
 */
package com.elronor.tradingengine.transport.ebics.business;

import com.elronor.collaboration.Party;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;

import de.businesslogics.ebics.client.EbicsPartner;

import java.security.interfaces.RSAPublicKey;

public interface EbicsProtocolPartner
	extends EbicsPartner
{
	public abstract Party getParty();

	public abstract RSAPublicKey getEncrPubKey();

	public abstract PersonalX509Certificate getAuthenticationCertificate();

	public abstract PersonalX509Certificate getEncryptionCertificate();
}
