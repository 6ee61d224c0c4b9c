package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.pki.CATransport;
import com.elronor.crossworks.pki.CATransportParameters;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.PrivateKey;

public class CMPCertificateUpdateParameters implements PersonalCertificateParameters
{
	protected X509Certificate certToUpdate;
	protected X509Certificate verificationCert;
	protected PrivateKey signingKey;
	protected CATransport transport;
	protected CATransportParameters transportParameters;

	/**
	 * Only transport parameters are stored here; the transport field is left null.
	 */
	public CMPCertificateUpdateParameters(X509Certificate certToUpdate,
										  X509Certificate verificationCert,
										  PrivateKey signingKey, 
										  CATransportParameters tp)
	{
		this.certToUpdate = certToUpdate;
		this.verificationCert = verificationCert;
		this.signingKey = signingKey;
		transportParameters = tp;
	}
	
	/**
	 *	Compares this CMPCertificateUpdateParameters object to the given object to determine
	 *	if the two are identical.
	 *
	 *	@param obj	The object to which this CMPCertificateUpdateParameters is to be compared.
	 *
	 *	@return		<i>true</i> if and only if the argument is not null, 
	 *				is a CMPCertificateUpdateParameters object, and contains the exact
	 *				same values as this object; otherwise, <i>false</i>.
	 */
	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		else if(obj == this)
			return true;
		else if(!(getClass().equals(obj.getClass())))
			return false;
		else
		{
			CMPCertificateUpdateParameters other = (CMPCertificateUpdateParameters)obj;
			
			// A null certificate, verification certificate or signing key on this object throws
			// NullPointerException; transport parameters do not affect the result.
			if(!certToUpdate.equals(other.certToUpdate))
				return false;
			else if(!verificationCert.equals(other.verificationCert))
				return false;
			else if(!signingKey.equals(other.signingKey))
				return false;

			//TODO (low) Figure out how to compare transports and transport parameters.

			else
				return true;
		}
	}

	/**
	 *	Returns a hash code value for the object.
	 *
	 *	@return		<i>42</i>.
	 */
	public int hashCode()
	{
		// With assertions enabled this throws AssertionError; otherwise every instance hashes
		// alike, which stays consistent with equals.
		assert false : "hashCode not designed";
		return 42;
	}

	public X509Certificate getCertificateToUpdate()
	{
		return certToUpdate;
	}

	public X509Certificate getVerificationCertificate()
	{
		return verificationCert;
	}

	public PrivateKey getSigningKey()
	{
		return signingKey;
	}

	public CATransportParameters getTransportParameters()
	{
		return transportParameters;
	}
	
	public String toString()
	{
		return "CMPCertificateUpdateParameters.toString() not implemented yet.";
	}
}
