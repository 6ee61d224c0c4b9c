package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPHeaderImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>SOAPHeader</code> object representing a SOAP 
 * header element for a SOAP 1.1 message.
 */
public class SOAPHeader1_1Impl extends SOAPHeaderImpl {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPHeader1_1Impl");
    
    /**
     * Constructor
     * @param ownerDocument 
     *          the handle of the owner document
     * @param prefix 
     *          the prefix to link the header to.
     */
    public SOAPHeader1_1Impl(SOAPDocumentImpl ownerDocument, String prefix) {
        super(ownerDocument, SOAP1_1Name.createHeaderName(prefix));
    }
    
    /*
     * Overrides from SOAPHeaderImpl class
     */
	/*
	 * (non-Javadoc)
	 * @see com.elronor.webservices.soap.SOAPHeaderImpl#getNotUnderstoodName()
	 */
	protected SOAPName getNotUnderstoodName() {
		//not supported in SOAP 1.1
		logger.error("getNotUnderstoodName not supported by SOAP 1.1");
		// NotUnderstood and Upgrade header blocks belong to SOAP 1.2. Any base-class path that
		// asks for this name fails at run time instead of writing a SOAP 1.2 element into a SOAP
		// 1.1 message.
		throw new UnsupportedOperationException("Not supported by SOAP 1.1");
    }

	/*
	 * (non-Javadoc)
	 * @see com.elronor.webservices.soap.SOAPHeaderImpl#getUpgradeName()
	 */
	protected SOAPName getUpgradeName() {
		//not supported in SOAP 1.1
		logger.error("getUpgradeName not supported by SOAP 1.1");
		// Logged before it is thrown, so the failure shows in the log even if a caller catches the
		// exception.
		throw new UnsupportedOperationException("Not supported by SOAP 1.1");
	}

	/*
	 * (non-Javadoc)
	 * @see javax.xml.soap.SOAPHeader#addUpgradeHeaderElement
	 */
	public SOAPHeaderElement addUpgradeHeaderElement(List supportedSOAPURIs) 
		throws SOAPException {		
		//not supported in SOAP 1.1
		logger.error("addUpgradeHeaderElement not supported by SOAP 1.1");
		// This is unchecked even though the signature declares SOAPException. Callers that catch
		// only SOAPException will not catch it.
		throw new UnsupportedOperationException("Not supported by SOAP 1.1");
	}

    /*
     * (non-Javadoc)
     * @see javax.xml.soap.SOAPHeader#addNotUnderstoodHeaderElement(Name)
     */
    public SOAPHeaderElement addNotUnderstoodHeaderElement(Name name) throws SOAPException {
        //not supported in SOAP 1.1
        logger.error("addNotUnderstoodHeaderElement not supported by SOAP 1.1");
        // Same rule as addUpgradeHeaderElement: this is an unchecked exception, not SOAPException.
        throw new UnsupportedOperationException("Not supported by SOAP 1.1");
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.webservices.soap.SOAPHeaderImpl#createHeaderElement(Name)
     */
    protected SOAPHeaderElement createHeaderElement(Name name) {
        // Header entries use the SOAP 1.1 element type and share the header's document, so they
        // can be appended to it.
        return new SOAPHeaderElement1_1Impl(((SOAPDocumentImpl) getOwnerDocument()).getDocument(),
            name);
    }
}
