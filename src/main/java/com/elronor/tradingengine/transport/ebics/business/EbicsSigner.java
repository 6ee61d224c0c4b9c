package com.elronor.tradingengine.transport.ebics.business;

import de.businesslogics.ebics.client.EbicsBusinessUser;
import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.util.Date;

import org.xml.sax.SAXException;

public class EbicsSigner implements EbicsBusinessUser
{
	private EbicsSignature		signature		= null;
	private String				partnerId		= null;
	/**
	 * The constructor always overwrites these defaults, unless it throws.
	 */
	private String				securityMedium	= "0000";
	private SignatureVersion	signatureVersion= SignatureVersion.A006;	

	
	/**
	 * Business user backed by an already computed signature.
	 * The signature version is given either as a number or as a version name.
	 */
	public EbicsSigner(EbicsSignature signature, String partnerId, String securityMedium) throws Exception
	{
		this.signature			= signature;
		this.partnerId			= partnerId;
		this.securityMedium		= securityMedium;
		
		try
		{
			// A string that parses as an integer is looked up as a version number. Any other
			// string, null included, is parsed as a version name. An unrecognised name ends in an
			// exception carrying UNKNOWN_SIGNATURE_TYPE.
			signatureVersion= SignatureVersion.getInstance(Integer.parseInt(signature.getVersion()));
		}
		catch(NumberFormatException nfe)
		{
			try
			{
				signatureVersion = new SignatureVersion(signature.getVersion());
			}
			catch(SAXException se)
			{
				throw new Exception("UNKNOWN_SIGNATURE_TYPE");
			}
		}	
	}
	
	public String getUserID()
	{
		return signature.getUserId();
	}
	
	public String getPartnerID()
	{
		return partnerId;
	}
	
	public String getSecurityMedium()
	{
		return securityMedium;
	}
	
	public SignatureVersion getSignatureVersion()
	{
		return signatureVersion;
	}

	/**
	 * Returns the already computed signature; the arguments are not used.
	 */
	public byte [] sign(byte[] bytes, String filename, Date date, String orderType) 
	{	
		return signature.getSignature();
	}
}
