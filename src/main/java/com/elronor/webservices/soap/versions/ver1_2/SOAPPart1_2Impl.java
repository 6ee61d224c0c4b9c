package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPEnvelopeImpl;
import com.elronor.webservices.soap.SOAPPartImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * <code>SOAPPart</code> object that holds the SOAP document.
 * The <code>SOAPPart</code> is version 1.2.
 * 
 *
 */
public class SOAPPart1_2Impl extends SOAPPartImpl
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPPart1_2Impl");

	public SOAPPart1_2Impl()
	{
		super();
	}
	
	public SOAPPart1_2Impl(InputStream in) throws IOException, SOAPException {
		super(in);
	}


	protected SOAPPartImpl createSOAPPart()
	{
		// The superclass creates new parts through this hook, so they stay SOAP 1.2.
		return new SOAPPart1_2Impl();
	}
    
    /**
     * Gets the content type use for the MimePart. 
     * This implementation is for SOAP 1.2 using
     * <code>application/soap+xml</code> as the
     * MIME type.
     * 
     * @return String MimeType
     */
    protected String getContentType() {
    	return "application/soap+xml";
    }
    
	protected SOAPEnvelopeImpl createNewSOAPEnvelope(String prefix) throws SOAPException {		
		// Header and Body are created up front. Because the Body already exists, any later
		// addChildElement on this envelope is refused.
		return new SOAPEnvelope1_2Impl(getDocument(), prefix, true, true);
	}
	
}
