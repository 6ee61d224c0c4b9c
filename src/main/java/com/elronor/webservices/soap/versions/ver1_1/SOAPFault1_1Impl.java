package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPDetailImpl;
import com.elronor.webservices.soap.SOAPFaultImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>SOAPFault</code> object required in the entire
 * body for a this version of SOAP.
 */
public class SOAPFault1_1Impl extends SOAPFaultImpl {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPFault1_1Impl");
    
    /**
     * Constructor
     * @param ownerDocument the owner document of this fault
     * @param prefix the namespace prefix to link to the fault name.
     */
    public SOAPFault1_1Impl(SOAPDocumentImpl ownerDocument, String prefix) {
        // A blank prefix gives the "soap" prefix in the SOAP 1.1 envelope namespace.
        super(ownerDocument, SOAP1_1Name.createFaultName(prefix));
    }

    protected SOAPDetailImpl createDetail() {
		// Created in the fault's own document so it can be appended to the fault.
		return new SOAPDetail1_1Impl(((SOAPDocumentImpl) getOwnerDocument()).getDocument());
	}

	protected SOAPName getDetailName() {
		// Always uses the default "soap" prefix, whatever prefix the fault uses.
		return SOAP1_1Name.createDetailName();
	}
}
