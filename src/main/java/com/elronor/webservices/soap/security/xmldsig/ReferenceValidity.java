/*
 * Holds the outcome of checking one signature reference: whether it is valid, its URI, a message
 * and a count of references. All four are set once in the constructor and read back through
 * getters.
 */
package com.elronor.webservices.soap.security.xmldsig;

public class ReferenceValidity
{
	protected boolean referenceValid;
	protected String referenceURI;
	protected String referenceMsg;
	protected int references;

	public ReferenceValidity(boolean valid, String referenceURI, String message, int references)
	{
		referenceValid = valid;
		this.referenceURI = referenceURI;
		referenceMsg = message;
		this.references = references;
	}

	public boolean isValid()
	{
		return referenceValid;
	}

	public String getReferenceURI()
	{
		return referenceURI;
	}

	public String getMessage()
	{
		return referenceMsg;
	}

	public int getNumberOfReferences()
	{
		return references;
	}
}
