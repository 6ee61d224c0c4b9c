package com.elronor.tradingengine.transport.ebics.business;

/**
 * An electronic signature computed outside the trading engine: the signing user, the signature
 * bytes and the signature version (a number or a version name such as A006).
 */
public class EbicsSignature
{
	private String	userId;
	private byte[]	signature;
	private String	version;

	public EbicsSignature(String userId, byte[] signature, String version)
	{
		this.userId		= userId;
		this.signature	= signature;
		this.version	= version;
	}

	public String getUserId()
	{
		return userId;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public String getVersion()
	{
		return version;
	}
}
