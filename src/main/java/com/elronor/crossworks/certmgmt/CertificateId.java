/*
 * Abstract base for certificate identifiers, with a factory that picks the concrete subclass from
 * the id string's leading prefix.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.pgp.PGPCertificateId;

import org.apache.commons.lang.StringUtils;

public abstract class CertificateId extends SecurityId
{
	protected CertificateId()
	{
		super();
	}
	
	protected CertificateId(String id)
	{
		super(id);
	}
	
	public static CertificateId getInstance(String id)
	{
		// Blank input yields null; "CPGP" is tested before "C" because any PGP id also starts with
		// "C", and other prefixes throw.
		if(StringUtils.isBlank(id))
			return null;
		else if(id.indexOf("CPGP") == 0)
			return new PGPCertificateId(id);
		else if(id.indexOf("C") == 0)
			return new ValenceCertificateId(id);
		else
			throw new IllegalArgumentException("Cannot get instance of " +
					"CertificateId from \"" + id + "\": unknown prefix");
	}
}
