/*
 * Marks a secured SOAP message as invalid. It is a SecureSOAPMessageException subtype whose four
 * constructors pass the message and cause upward.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.webservices.soap.security.SecureSOAPMessageException;

public class InvalidMessageException extends SecureSOAPMessageException
{
	public InvalidMessageException()
	{
	}

	public InvalidMessageException(String s)
	{
		super(s);
	}

	public InvalidMessageException(String s, Exception e)
	{
		super(s, e);
	}

	public InvalidMessageException(Exception e)
	{
		super(e);
	}
}
