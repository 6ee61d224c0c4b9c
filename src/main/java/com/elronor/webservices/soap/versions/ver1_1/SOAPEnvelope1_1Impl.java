package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPEnvelopeImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>SOAPEnvelope</code> object representing a SOAP 
 * envelope for a SOAP 1.1 message.
 */
public class SOAPEnvelope1_1Impl extends SOAPEnvelopeImpl {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPEnvelope1_1Impl");

    /**
     * Constructor
     * @param ownerDoc the handle of the owner document
     * @param prefix the prefix to link the body, header and envelope to.
     * @param createHeaders 
     * 			true if default header needed with protocol; otherwise false
     * @param createBody
     * 			true if body needed with protocol; otherwise false
     * @throws SOAPException 
     */
    public SOAPEnvelope1_1Impl(SOAPDocumentImpl ownerDoc, String prefix, boolean createHeaders, boolean createBody) throws SOAPException {
        // The prefix applies to the envelope name. The two flags decide whether the base class
        // also creates the header and body children.
        super(ownerDoc, SOAP1_1Name.createEnvelopeName(prefix), createHeaders, createBody);
    }
    
    /**
     * Constructor
     * @param ownerDoc the handle of the owner document
     * @param prefix the prefix to link the body, header and envelope to.
     * @throws SOAPException
     */
    public SOAPEnvelope1_1Impl(SOAPDocumentImpl ownerDoc, String prefix) throws SOAPException {
    	// Header and body creation follow SOAPEnvelopeImpl's defaults here.
    	super(ownerDoc, SOAP1_1Name.createEnvelopeName(prefix));
	}

	/*
     * Overrides from SOAPEnvelopeImpl
     */
    protected SOAPName getBodyName(String prefix) {
        // Whatever prefix is passed, the body and header names stay in the SOAP 1.1 envelope
        // namespace.
        return SOAP1_1Name.createBodyName(prefix);
    }

    /*
     * Overrides from SOAPEnvelopeImpl
     */
    protected SOAPName getHeaderName(String prefix) {
        return SOAP1_1Name.createHeaderName(prefix);
    }
}
