/*
 * Implements the SAAJ SOAPFactory by building names through SOAPName and elements through
 * SOAPElementFactory. Each createElement variant first calls the subclass's createDocument, so the
 * concrete subclass decides which SOAPDocumentImpl owns every element made here.
 */
package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;

/**
 * The <code>SOAPFactory</code> implementation.
 */
public abstract class SOAPFactoryImpl extends SOAPFactory {

    /**
     * Create a <code>SOAPName</code> with the given <code>localName</code>.
     * Any prefix and namespace that needs to be applied must be done so
     * explicitly by the application developer.
     * 
     * @param localName
     */
    public Name createName(String localName) throws SOAPException {
    	// The returned name has no prefix or URI attached.
    	return SOAPName.create(localName);
    }

    public Detail createDetail() throws SOAPException {
        return null;
    }

    public SOAPElement createElement(String tagName) throws SOAPException {
    	// The tag string becomes a local-name-only SOAPName before reaching the element factory,
    	// so a prefixed tag keeps its colon in the local name.
    	return SOAPElementFactory.createElement(createDocument(),SOAPName.create(tagName));
    }

    public SOAPElement createElement(Name name) throws SOAPException {
    	return SOAPElementFactory.createElement(createDocument(),name);
    }

    public SOAPFault createFault() throws SOAPException {
        return null;
    }

    public SOAPFault createFault(String reasonText, QName code) throws SOAPException {
        return null;
    }

    public Name createName(String localName, String prefix, String uri) throws SOAPException {
        return SOAPName.create(localName,prefix,uri);
    }

    public SOAPElement createElement(String localName, String prefix, String uri) throws SOAPException {
        // The three parts are passed straight to the element factory, with no check on the
        // reserved xmlns prefix.
        return SOAPElementFactory.createElement(createDocument(),localName,prefix,uri);
    }

    /**
     * Subclasses supply the owner document here, and it is called once per createElement call.
     */
    protected abstract SOAPDocumentImpl createDocument();

}
