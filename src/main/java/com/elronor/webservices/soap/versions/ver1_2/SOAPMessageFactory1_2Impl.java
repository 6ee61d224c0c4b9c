/*
 * Hands out SOAP 1.2 messages: each createMessage overload builds a new SOAPMessage1_2Impl, either
 * empty or parsed from a MIME stream, and that message sets the SOAP 1.2 constants itself.
 */
package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPMessageFactoryImpl;

import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * Constructs a SOAP 1.2 SOAPMessage.
 */
public class SOAPMessageFactory1_2Impl extends SOAPMessageFactoryImpl
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPMessageFactory1_2Impl");

	/**
	 * Constructs a SOAP 1.2 message factory. 
	 */
    public SOAPMessageFactory1_2Impl()
	{
	}

	public SOAPMessage createMessage() throws SOAPException
	{
		return new SOAPMessage1_2Impl();
	}

	public SOAPMessage createMessage(MimeHeaders mimeHeaders, InputStream in) throws SOAPException
	{
		return new SOAPMessage1_2Impl(mimeHeaders, in);
	}
	
	/**
	 * Calls the message's protected stream-only constructor, which is reachable because both
	 * classes share a package; no MIME headers are passed in.
	 */
	public SOAPMessage createMessage(InputStream in) throws SOAPException {
		return new SOAPMessage1_2Impl(in);
	}
}
