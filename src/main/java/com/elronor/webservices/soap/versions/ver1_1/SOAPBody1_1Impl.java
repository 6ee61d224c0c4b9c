package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPBodyElementImpl;
import com.elronor.webservices.soap.SOAPBodyImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>SOAPBody</code> object representing a SOAP 
 * body element for a SOAP 1.1 message.
 */
public class SOAPBody1_1Impl extends SOAPBodyImpl {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPBody1_1Impl");
    
    /**
     * Constructor
     * @param ownerDocument the owner document of the body
     * @param prefix the namespace prefix to associate with the object.
     */
    public SOAPBody1_1Impl(SOAPDocumentImpl ownerDocument, String prefix) {
        super(ownerDocument, SOAP1_1Name.createBodyName(prefix));
    }

	protected boolean isFault(SOAPElement child) {
		// Compared against the fault name built with the default prefix.
		return child.getElementName().equals(getFaultName(null));
	}
	
	protected SOAPFault createFaultElement() {
		// Created in the body's own document. The null prefix becomes "soap".
		return new SOAPFault1_1Impl(((SOAPDocumentImpl) getOwnerDocument()).getDocument(), null);
	}
	
	/**
	 * Gets the SOAPName for a SOAP 1.1 fault.
	 * @return the fault name.
	 */
	protected SOAPName getFaultName(String prefix) {
		// The prefix argument is ignored, so the default "soap" prefix is always used.
		return SOAP1_1Name.createFaultName(null);
	}
	
	/*
	 * Overrides from SOAPBodyImpl class
	 */	
	protected SOAPBodyElement createBodyElement(Name name) {
		// Created in the same underlying document as the body, so the element can be appended to
		// it.
		return new SOAPBodyElementImpl(((SOAPDocumentImpl) getOwnerDocument()).getDocument(), name);
	}
}
