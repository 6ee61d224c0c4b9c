/*
 * Holds the parameters for a password-based MAC: salt, one-way function, iteration count and MAC
 * algorithm. A null salt, one-way function or MAC is filled on first read with a default that then
 * sticks, so later reads return the same value. The iteration count defaults to 1000 only through
 * the two shorter constructors.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.util.Util;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec implements AlgorithmParameterSpec
{
	private byte _salt[];
	private AlgorithmIdentifier _owf = null;
	private int _iterationCount;
	private AlgorithmIdentifier _mac = null;

	public PBMParameterSpec ()
	{	
		this (null, null, 1000, null);
	}

	public PBMParameterSpec (AlgorithmIdentifier macAlg)
	{	
		this (null, null, 1000, macAlg);
	}

	public PBMParameterSpec (byte[] salt, AlgorithmIdentifier owf, int itc, AlgorithmIdentifier mac)
	{
		_salt = salt;
		_owf = owf;
		_iterationCount = itc;
		_mac = mac;
	}

	/**
	 * A missing salt becomes 8 fresh bytes from SecureRandom, and the stored array itself is
	 * returned, so callers share it.
	 */
	public byte[] getSalt ()
	{
		if (_salt == null)
		{
			_salt = new byte[8];
			new SecureRandom().nextBytes(_salt);
		}
		return _salt;
	}

	public void setSalt (byte[] salt)
	{
		_salt = salt;
	}

	/**
	 * Defaults to AlgorithmIdentifier.sha1 when unset.
	 */
	public AlgorithmIdentifier getOwf() 
	{
		if (_owf == null)
		{
			_owf = AlgorithmIdentifier.sha1;			
		}

		return _owf;
	}

	public void setOwf(AlgorithmIdentifier owf) 
	{
		_owf = owf;
	}

	public int getIterationCount()
	{
		return _iterationCount;
	}

	public void setIterationCount(int itc) 
	{
		_iterationCount = itc;
	}

	/**
	 * Defaults to AlgorithmIdentifier.hmacSha1 when unset.
	 */
	public AlgorithmIdentifier getMac() 
	{
		if (_mac == null)
		{
			_mac = AlgorithmIdentifier.hmacSha1;			
		}
		return _mac;
	}

	public void setMac(AlgorithmIdentifier mac) 
	{
		_mac = mac;
	}
	
	/**
	 * Because it reads through the getters, calling this can itself generate and store a salt,
	 * one-way function and MAC.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("\nsalt: " + getSalt().length + " bytes: " +
				Util.toString(getSalt(), 0, 8));
		buf.append("\nowf: " + getOwf().toString());
		buf.append("\niterationCount: " + _iterationCount);
		buf.append("\nmac: " + getMac().toString());
		
		return buf.toString();
	}

}
