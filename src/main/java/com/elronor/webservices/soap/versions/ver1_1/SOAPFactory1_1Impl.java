package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPFactoryImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>SOAPFactory</code> which is a factory for creating 
 * various objects that exist in the SOAP XML tree for SOAP 1.1 messages.
 */
public class SOAPFactory1_1Impl extends SOAPFactoryImpl {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPFactory1_1Impl");

	/*
	 * (non-Javadoc)
	 * @see javax.xml.soap.SOAPFactory#createDetail()
	 */
	public Detail createDetail() throws SOAPException {
            // Each detail gets a fresh document, so it is not owned by any existing message
            // document.
            return new SOAPDetail1_1Impl(createDocument());
	}

	/**
     * Creates a SOAP document for this factory.
     * @return a SOAP 1.1 document.
     */
    protected SOAPDocumentImpl createDocument() {
    	// A whole new SOAPPart is built only to obtain its document.
    	return new SOAPPart1_1Impl().getDocument();
    }
}
