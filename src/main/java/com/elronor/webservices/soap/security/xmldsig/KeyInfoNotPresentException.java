/*
 * Reports that a required KeyInfo element is absent. It is a SecureSOAPMessageException subtype
 * whose four constructors pass the message and cause upward unchanged.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.webservices.soap.security.SecureSOAPMessageException;

public class KeyInfoNotPresentException extends SecureSOAPMessageException
{
	public KeyInfoNotPresentException()
	{
	}

	public KeyInfoNotPresentException(String s)
	{
		super(s);
	}

	public KeyInfoNotPresentException(String s, Exception e)
	{
		super(s, e);
	}

	public KeyInfoNotPresentException(Exception e)
	{
		super(e);
	}
}
