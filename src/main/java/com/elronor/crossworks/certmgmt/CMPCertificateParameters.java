package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.pki.CATransport;
import com.elronor.crossworks.pki.CATransportParameters;

/**
 * Either transport or transportParameters is set, depending on the constructor used; the other
 * stays null.
 */
public class CMPCertificateParameters implements PersonalCertificateParameters
{
	protected String referenceNumber;
	protected String authorizationCode;
	protected CATransport transport;
	protected CATransportParameters transportParameters;

	public CMPCertificateParameters(String refNum, String authCode,
			CATransport t)
	{
		referenceNumber = refNum;
		authorizationCode = authCode;
		transport = t;
	}
	
	public CMPCertificateParameters(String refNum, String authCode,
			CATransportParameters tp)
	{
		referenceNumber = refNum;
		authorizationCode = authCode;
		transportParameters = tp;
	}
	
	/**
	 *	Compares this CMPCertificateParameters object to the given object to determine
	 *	if the two are identical.
	 *
	 *	@param obj	The object to which this CMPCertificateParameters is to be compared.
	 *
	 *	@return		<i>true</i> if and only if the argument is not null, 
	 *				is a CMPCertificateParameters object, and contains the exact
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
			CMPCertificateParameters other = (CMPCertificateParameters)obj;
			
			// Compared by value; a null reference number or authorization code on this object
			// throws NullPointerException.
			if(!referenceNumber.equals(other.referenceNumber))
				return false;
			else if(!authorizationCode.equals(other.authorizationCode))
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
		// With assertions enabled this throws AssertionError; otherwise the constant stays
		// consistent with equals, since equal objects share it.
		assert false : "hashCode not designed";
		return 42;
	}

	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	public String getReferenceNumber()
	{
		return referenceNumber;
	}

	public CATransport getTransport()
	{
		return transport;
	}

	public CATransportParameters getTransportParameters()
	{
		return transportParameters;
	}

	public String toString()
	{
		return "CMPCertificateParameters.toString() not implemented yet.";
	}
}
