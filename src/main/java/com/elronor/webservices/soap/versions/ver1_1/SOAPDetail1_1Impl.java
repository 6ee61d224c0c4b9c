package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPDetailImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>Detail</code> entry representing an additional 
 * detail child element made up of a name and text for a SOAP 1.1 Fault.
 */
public class SOAPDetail1_1Impl extends SOAPDetailImpl {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPDetail1_1AImple");
    
    /**
     * Constructor
     * @param ownerDoc the handle of the owner document
     */
    public SOAPDetail1_1Impl(SOAPDocumentImpl ownerDoc) {
        // With no prefix the name is "detail" in the SOAP 1.1 envelope namespace, with the "soap"
        // prefix.
        super(ownerDoc, SOAP1_1Name.createDetailName());
    }
    
    /**
     * Constructor
     * @param ownerDoc the handle of the owner document
     * @param prefix the prefix to link the SOAPName with.
     */
    public SOAPDetail1_1Impl(SOAPDocumentImpl ownerDoc, String prefix) {
		// A null, empty or blank prefix falls back to "soap".
		super(ownerDoc, SOAP1_1Name.createDetailName(prefix));
	}
}
