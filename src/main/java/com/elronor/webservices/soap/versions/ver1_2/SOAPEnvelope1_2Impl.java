package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPEnvelopeImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * SOAP 1.2 envelope. Names come from SOAP1_2Name, encodingStyle and text children are refused, and
 * no child may be added once a Body exists.
 */
public class SOAPEnvelope1_2Impl extends SOAPEnvelopeImpl
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPEnvelope1_2Impl");

	public SOAPEnvelope1_2Impl(SOAPDocumentImpl ownerDoc, String prefix) throws SOAPException
	{
		// The envelope name is built from the given prefix. Whether Header and Body are created is
		// left to the superclass constructor.
		super(ownerDoc, SOAP1_2Name.createEnvelopeName(prefix));
	}

	public SOAPEnvelope1_2Impl(SOAPDocumentImpl ownerDoc, String prefix, boolean createHeader, boolean createBody) throws SOAPException
	{
		// SOAPPart1_2Impl passes true for both flags, so envelopes it creates already hold a
		// Header and a Body.
		super(ownerDoc, SOAP1_2Name.createEnvelopeName(prefix), createHeader, createBody);
	}

    /**
     * Encoding styles are not defined in SOAP 1.2, so calls to this
     * method result in a SOAPException being thrown.
     *
     * @param encodingStyle Ignored.
     * @throws SOAPException Encoding styles not supported in SOAP 1.2.
     */
	public void setEncodingStyle(String encodingStyle) throws SOAPException
	{
		throw new SOAPException("SOAP 1.2 Envelope does not support the EncodingStyle attribute.");		
	}
	
    /**
     * {@inheritDoc}
     * <br>
     * A SOAP 1.2 Envelope cannot contain a child Text Node, so this
     * implementation always throws a SOAPException.
     */
    public SOAPElement addTextNode(String value) throws SOAPException {
    	throw new SOAPException("SOAP 1.2 Envelope cannot contain child Text Node");
    }

    /**
     * {@inheritDoc}
     * <br>
     * This imementation makes sure that Body is the last child in the envelope.
     */
    
    public SOAPElement addChildElement( Name name ) throws SOAPException {
    	//Body should be the last child
    	if( getBody() != null ) {
    		throw new SOAPException("SOAP Body is already present and must be the last child element in SOAP 1.2 Envelope");
    	}
    
    	return super.addChildElement(name);
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * This implementation makes sure that encodingStyle is not set on the envelope.
     */
    public SOAPElement addAttribute(Name name, String value) throws SOAPException {
    	// Only encodingStyle in the SOAP 1.2 envelope namespace is refused. The same local name in
    	// another namespace goes on to the superclass.
    	if( name.getLocalName().equals("encodingStyle") && name.getURI().equals("http://www.w3.org/2003/05/soap-envelope") ) {
    		throw new SOAPException("EncodingStyle attribute cannot appear in Envelope");
    	}
    	
    	return super.addAttribute(name, value);
    }
	
	/**
	 * {@inheritDoc}
	 * <br>
	 * This implementation returns a SOAPName keyed
	 * by the SOAP 1.2 envelope URI.
	 * 
	 * @param bodyPrefix A namespace prefix.
	 * @return SOAPName for the body.
	 */
	protected SOAPName getBodyName(String bodyPrefix) {
		// The superclass builds the Body name through this hook, so the Body gets the SOAP 1.2
		// namespace.
		return SOAP1_2Name.createBodyName(bodyPrefix);
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * This implementation returns a SOAPName keyed
	 * by the SOAP 1.2 envelope URI.
	 * 
	 * @param headerPrefix A namespace prefix.
	 * @return SOAPName for the header.
	 */
	protected SOAPName getHeaderName(String headerPrefix) {
		return SOAP1_2Name.createHeaderName(headerPrefix);
	}
	
}
