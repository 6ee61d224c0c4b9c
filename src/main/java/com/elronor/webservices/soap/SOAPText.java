/*
 * Text node for SOAP documents that adds the javax.xml.soap.Text operations to the Xerces text
 * node: detaching from its parent, a comment test on its content, and attaching under a
 * SOAPElementImpl parent.
 */
package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.Text;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Node;

public class SOAPText extends TextImpl implements Text, org.w3c.dom.Text {
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.SOAPText");

	public SOAPText(SOAPDocumentImpl document, String text) {
		super(document, text);
	}

	public void detachNode() {
		Node parent = getParentNode();
		if(parent != null) {
			parent.removeChild(this);
		}
	}

	public void recycleNode() {
		detachNode();
	}

	public boolean isComment() {
		String txt = getNodeValue();
		// True only when the whole value is wrapped in comment markers, e.g. "<!-- x -->"; a value
		// that merely contains them somewhere inside is not a comment.
		return (txt.startsWith("<!--") && txt.endsWith("-->"));
	}

	public String getValue() {
		String nodeValue = getNodeValue();
		// An empty node value is reported as null.
		return nodeValue.equals("") ? null : nodeValue;
	}

	public void setValue(String text) {
		setNodeValue(text);
	}

	public SOAPElement getParentElement() {
		return (SOAPElement)getParentNode();
	}

	public void setParentElement(SOAPElement parent) throws SOAPException {
		if(parent == null) {
			throw new IllegalArgumentException("parent is null");
		}
		((SOAPElementImpl)parent).addNode(this);
	}
}
