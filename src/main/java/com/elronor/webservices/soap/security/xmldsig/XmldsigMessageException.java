/*
 * Signals an error while processing an XML-signature message. It is a SecureSOAPMessageException
 * subtype whose four constructors pass the message and cause upward.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.webservices.soap.security.SecureSOAPMessageException;

public class XmldsigMessageException extends SecureSOAPMessageException
{
	public XmldsigMessageException()
	{
	}

	public XmldsigMessageException(String s)
	{
		super(s);
	}

	public XmldsigMessageException(String s, Exception e)
	{
		super(s, e);
	}

	public XmldsigMessageException(Exception e)
	{
		super(e);
	}
}
