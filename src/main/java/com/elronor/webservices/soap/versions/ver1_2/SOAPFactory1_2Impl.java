package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPFactoryImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Factory whose details and documents come from SOAP 1.2 parts.
 */
public class SOAPFactory1_2Impl extends SOAPFactoryImpl
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPFactory1_2Impl");

	public SOAPFactory1_2Impl()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 * This implementation creates a {@link SOAPDetail1_2Impl} 
	 * for SOAP 1.2.
	 */
	public Detail createDetail() throws SOAPException
	{
		return new SOAPDetail1_2Impl(createDocument());
	}
	
	/**
	 * {@inheritDoc}
	 * This implementation creates a {@link SOAPPart1_2Impl} for 
	 * SOAP 1.2 and returns the SOAPPart's SOAPDocument.
	 */
	protected SOAPDocumentImpl createDocument()
	{
		// Each call makes a new SOAPPart1_2Impl, so every detail created here gets its own
		// document.
		return new SOAPPart1_2Impl().getDocument();
	}
}
