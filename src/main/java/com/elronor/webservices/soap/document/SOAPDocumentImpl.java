/*
 * Xerces DOM document bound to a SOAP part, whose factory methods build SOAP node types: text
 * nodes become SOAPText, CDATA becomes SOAPCData, elements come from SOAPElementFactory and
 * fragments are SOAPDocumentFragmentImpl. Doctypes, entity references and processing instructions
 * are refused. Calls that need the part, getDocumentElement and cloneNode(boolean), go through
 * getSOAPPart, so a document built with a null part fails them with SOAPDocumentException.
 */
package com.elronor.webservices.soap.document;

import com.elronor.webservices.soap.SOAPCData;
import com.elronor.webservices.soap.SOAPElementFactory;
import com.elronor.webservices.soap.SOAPPartImpl;
import com.elronor.webservices.soap.SOAPText;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class SOAPDocumentImpl extends DocumentImpl {

	static Logger logger = Logger.getLogger("com.elronor.webservices.soap.document.SOAPDocumentImpl");

	/**
	 * May be null; only getSOAPPart checks it.
	 */
	protected SOAPPartImpl soapPart = null;

	public SOAPDocumentImpl(SOAPPartImpl soapPart) {
		this.soapPart = soapPart;
	}

	public SOAPDocumentImpl getDocument() {
		return this;
	}

	public SOAPPartImpl getSOAPPart() {
		if(soapPart == null) {
			logger.error("SOAPPart does not exist");
			throw new SOAPDocumentException("SOAPDocument does not contain a SOAP Part");
		}
		return soapPart;
	}

	/**
	 * Makes the Xerces copy into a given document public; cloneNode(boolean) uses the inherited
	 * form to fill the cloned part's document.
	 */
	public void cloneNode(SOAPDocumentImpl document, boolean deep) {
		super.cloneNode(document, deep);
	}

	public DOMImplementation getImplementation() {
		return super.getImplementation();
	}

	public DocumentFragment createDocumentFragment() {
		return new SOAPDocumentFragmentImpl(this);
	}

	/**
	 * SOAP documents do not have a doctype node.
	 */
	public DocumentType getDoctype() {
		return null;
	} //getDoctype

	/**
	 * This method allows the access to the Root document element, if so desired.
	 */
	public Element getRootDocumentElement() {
		return super.getDocumentElement();
	}

	public Element getDocumentElement() {
		// Called before returning the root so that a missing SOAP part throws
		// SOAPDocumentException here; the element it returns is not used.
		getSOAPPart().getSOAPDocumentElement();
		return getRootDocumentElement();
	}

	/**
	 * Clones the SOAPDocument.  Clones the SOAPDocumentElement as well.
	 * This method will throw a SOAPDocumentException if the SOAPPart does not
	 * contain some of the required elements.
	 */
	public Node cloneNode(boolean deep) {
		//clone the SOAPPart
		SOAPPartImpl part = getSOAPPart().cloneSOAPNode();
		// Copies this document's nodes into the new part's document; the part, not that document,
		// is what the caller receives.
		super.cloneNode(part.getDocument(), deep);
		return part;
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		return new SOAPCData(this, data);
	}

	public Comment createComment(String data) {
		// Comments are plain Xerces nodes, not a SOAP type.
		return new CommentImpl(this, data);
	}

	public Element createElement(String tagName) throws DOMException {
		try {
			// A tag such as "soap:Body" is split into prefix and local name; no namespace URI is
			// given, and a SOAPException is rethrown as a DOMException.
			return SOAPElementFactory.createElement(this, SOAPName.getLocalNameFromTagName(tagName), SOAPName.getPrefixFromTagName(tagName), null);
		}
		catch(SOAPException e) {
			throw new DOMException(DOMException.INVALID_STATE_ERR, e.getMessage());
		}
	}

	//SOAP documents do not support entity references
	public EntityReference createEntityReference(String name) throws DOMException {
		throw new UnsupportedOperationException("SOAP documents do not support Entity References");
	}

	public Text createTextNode(String data) {
		return new SOAPText(this, data);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		try {
			// Same as createElement but passes the caller's namespace URI.
			return SOAPElementFactory.createElement(this, SOAPName.getLocalNameFromTagName(qualifiedName), SOAPName.getPrefixFromTagName(qualifiedName), namespaceURI);
		}
		catch(SOAPException e) {
			throw new DOMException(DOMException.INVALID_STATE_ERR, e.getMessage());
		}
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		throw new UnsupportedOperationException("SOAP documents do not support Processing Instructions");
	}
}
