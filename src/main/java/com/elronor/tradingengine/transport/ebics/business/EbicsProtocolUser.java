package com.elronor.tradingengine.transport.ebics.business;

import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;

import de.businesslogics.ebics.client.EbicsUser;

/**
 * Extend the EbicsUser interface so we can return the customer's
 * personal certificate and public certificate.
 */
public interface EbicsProtocolUser
	extends EbicsUser
{
	/**
	 * The certificate whose private key is used for signing. EbicsUserImpl returns null here for
	 * users that are not transport users.
	 */
	public PersonalX509Certificate getPersonalCertificate()
		throws PartyManagerException, CertificateManagementException;
	public ManagedX509Certificate getPublicCertificate()
		throws PartyManagerException, CertificateManagementException;
}
