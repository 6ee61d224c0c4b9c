/*
 * Adapts a stored EBICS message to the EBICS client's partner contract. The bank is kept as given,
 * while customer id, party and order numbers are read from the message on each call. The
 * authentication and encryption certificates are fetched from the message once, in the
 * constructor, so every later getter returns those same references.
 */
package com.elronor.tradingengine.transport.ebics.business;

import com.elronor.collaboration.Party;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.tradingengine.transport.ebics.EbicsMessage;

import de.businesslogics.ebics.client.EbicsBank;

import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;

public class EbicsPartnerImpl 
	implements
		EbicsProtocolPartner
{
	private static final Logger logger = Logger.getLogger(EbicsPartnerImpl.class);
		
	private final EbicsBank			bank;
	private final EbicsMessage		ebicsMessage;
	private final PersonalX509Certificate	authCert;
	private final PersonalX509Certificate	encrCert;
	

	public EbicsPartnerImpl(EbicsBank bank, EbicsMessage ebicsMessage)
	{
		this.bank = bank;
		this.ebicsMessage = ebicsMessage;
		
		// Both certificates are captured here, and getEncrPubKey derives its key from encrCert on
		// each call.
		authCert	= ebicsMessage.getAuthCert();
		encrCert	= ebicsMessage.getEncrCert();
	}

	/** 
	 * The customer's bank.
	 */
	public EbicsBank getBank()
	{
		return bank;
	}
	
	/**
	 * Obtain the next order id for the given order type.
	 * @param orderType
	 * @return the next order id
	 */
	public String nextOrderID(String orderType)
	{
		// Each call asks the message's counter for that order type for its next value.
		return ebicsMessage.getOrderNumber(orderType).getNextValue();
	}
	
	public String getPartnerID()
	{
		return ebicsMessage.getCustomerId();
	}

	
	/**
	 * return The customer's own encryption public key.
	 */
	public RSAPublicKey getEncrPubKey()
	{
		try
		{
			// The cast needs an RSA key. A non-RSA key or any failure reading the certificate is
			// logged and gives null, so callers must check for null.
			return (RSAPublicKey) encrCert.getCertificate().getPublicKey();
		} catch (Exception e)
		{
			logger.error(e);
			return null;
		}
	}

	public Party getParty() 
	{
		return ebicsMessage.getCustomerParty();
	}

	public PersonalX509Certificate getAuthenticationCertificate()
	{
		return authCert;
	}

	public PersonalX509Certificate getEncryptionCertificate()
	{
		return encrCert;
	}

}
