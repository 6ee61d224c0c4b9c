/*
 * Models the detail element of a SOAP fault, whose child elements are all handled as detail
 * entries. New entries are created in the owning document, appended with addNode, and then have
 * their namespace declared. getDetailEntries reads the children through getChildElementNodes,
 * which passes each element child through createSOAPElement. That method swaps any plain DOM
 * child, in place, for a detail entry of the same name, so getDetailEntries returns only
 * DetailEntry objects.
 */
package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

/**
 * The detail element of a SOAP fault; its child elements are detail entries.
 */
public abstract class SOAPDetailImpl extends SOAPFaultElementImpl implements Detail {

	protected SOAPDetailImpl(SOAPDocumentImpl ownerDoc, SOAPName name) {
		super(ownerDoc, name);
	}

	public DetailEntry addDetailEntry(Name name) throws SOAPException {
		SOAPDetailEntryImpl entry = new SOAPDetailEntryImpl(getSOAPDocument(), name);
		addNode(entry);
		// This runs after addNode so the search for an existing declaration goes up through this
		// detail and its ancestors; a prefix already bound to the same URI there adds no new xmlns
		// attribute.
		entry.checkNamespaceIsDeclared(name);
		return entry;
	}

	public DetailEntry addDetailEntry(QName qname) throws SOAPException {
		return addDetailEntry(SOAPName.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
	}

	public Iterator getDetailEntries() {
		List entries = new ArrayList();
		Iterator children = getChildElementNodes();
		// A child that reaches this loop has already been converted by createSOAPElement below, so
		// the instanceof test keeps the converted entries.
		while(children.hasNext()) {
			Object child = children.next();
			if(child instanceof DetailEntry)
				entries.add(child);
		}
		return entries.iterator();
	}

	protected SOAPElement addElement(Name name) throws SOAPException {
		// Because addChildElement(Name) goes through addElement, every child-adding method of this
		// class yields a detail entry rather than a plain SOAPElementImpl.
		return addDetailEntry(name);
	}

	/**
	 * Plain children are replaced by detail entries of the same name.
	 */
	protected SOAPElement createSOAPElement(Element element) {
		if(element instanceof DetailEntry)
			return (SOAPElement)element;
		// replaceElement moves the old element's attributes and children onto the new entry and
		// swaps it in under the same parent.
		return SOAPElementImpl.replaceElement(element, new SOAPDetailEntryImpl(getSOAPDocument(), copyName(element)));
	}
}
