package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Implements a <Code/> element for use in SOAP fault messages
 */
public class SOAPCode1_2Impl extends SOAPCodeSubcode1_2Impl
{
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger(
			"com.elronor.webservices.soap.versions.ver1_2.SOAPFaultCode1_2Impl");

	/**
	 * Create a SOAP 1.2 Fault Code
	 * 
	 * @param ownerDoc
	 *            the document to scope within
	 */
	public SOAPCode1_2Impl ( final SOAPDocumentImpl ownerDoc )
	{
		super ( ownerDoc, "Code" );
	}

	/**
	 * Sets the value for this Code element
	 * 
	 * @param codeValue
	 *            the value to set
	 * @throws SOAPException
	 *             if setting the value fails
	 */
	public void setCodeValue ( final Name codeValue ) throws SOAPException
	{
		// Any existing Value child is detached first, so the Code never holds more than one Value.
		setSOAPCodeValue ( codeValue );
	}
}
