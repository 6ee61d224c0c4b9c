package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.webservices.soap.util.SOAPNamespaceIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A Xerces DOM element that also implements the SAAJ SOAPElement contract. Every element of a
 * SOAPDocumentImpl tree is one of these or a subclass; subclasses convert plain children to their
 * own element types through createSOAPElement.
 */
public class SOAPElementImpl extends ElementNSImpl implements SOAPElement {

	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.SOAPElementImpl");

	public SOAPElementImpl(SOAPDocumentImpl ownerDoc, Name name) {
		super(ownerDoc, emptyToNull(name.getURI()), qualifiedName(name.getLocalName(), name.getPrefix()));
	}

	private static String emptyToNull(String value) {
		return StringUtil.isNullEmptyOrBlank(value) ? null : value;
	}

	private static String qualifiedName(String localName, String prefix) {
		return StringUtil.isNullEmptyOrBlank(prefix) ? localName : prefix + ":" + localName;
	}

	/**
	 * Builds a SOAPName from the namespace, prefix and local name of any DOM element.
	 */
	protected static SOAPName copyName(Element element) {
		String localName = element.getLocalName();
		if(localName == null)
			localName = SOAPName.getLocalNameFromTagName(element.getNodeName());
		return SOAPName.create(localName, element.getPrefix(), element.getNamespaceURI());
	}

	/**
	 * Puts newElement in the place of element: attributes and children move over, and the new
	 * element takes the old one's position under its parent.
	 */
	public static SOAPElement replaceElement(Element element, SOAPElementImpl newElement) {
		NamedNodeMap attributes = element.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr)attributes.item(i);
			if(attr.getLocalName() == null)
				newElement.setAttribute(attr.getName(), attr.getValue());
			else
				newElement.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
		}
		while(element.getFirstChild() != null)
			newElement.appendChild(element.getFirstChild());
		Node parent = element.getParentNode();
		if(parent != null)
			parent.replaceChild(newElement, element);
		return newElement;
	}

	/**
	 * Turns a child element into the SOAP element type this element expects for its children.
	 */
	protected SOAPElement createSOAPElement(Element element) {
		if(element instanceof SOAPElement)
			return (SOAPElement)element;
		return replaceElement(element, (SOAPElementImpl)createElement(copyName(element)));
	}

	/**
	 * Creates an element with the given name in this element's document, without adding it.
	 */
	protected SOAPElement createElement(Name name) {
		try {
			return SOAPElementFactory.createElement(getSOAPDocument(), name);
		}
		catch(SOAPException e) {
			throw new SOAPRuntimeException("Could not create element " + name.getQualifiedName(), e);
		}
	}

	protected SOAPDocumentImpl getSOAPDocument() {
		return (SOAPDocumentImpl)getOwnerDocument();
	}

	/**
	 * Creates an element with the given name and appends it.
	 */
	protected SOAPElement addElement(Name name) throws SOAPException {
		SOAPElement element = createElement(name);
		addNode(element);
		return element;
	}

	/**
	 * Appends the node as the last child, importing it first when it belongs to another document.
	 * An element's own namespace is declared on it unless it is already in scope.
	 */
	public void addNode(Node node) throws SOAPException {
		try {
			if(node.getOwnerDocument() != getOwnerDocument())
				node = getOwnerDocument().importNode(node, true);
			appendChild(node);
		}
		catch(DOMException e) {
			throw new SOAPException("Unable to add node: " + e.getMessage(), e);
		}
		if(node instanceof SOAPElementImpl)
			((SOAPElementImpl)node).checkNamespaceIsDeclared(node.getPrefix(), node.getNamespaceURI());
	}

	/**
	 * The child elements converted to their SOAP types, text and other nodes left out.
	 */
	public Iterator getChildElementNodes() {
		List children = new ArrayList();
		for(Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				Node converted = (Node)createSOAPElement((Element)child);
				children.add(converted);
				child = converted;
			}
		}
		return children.iterator();
	}

	/**
	 * The first child element with the given namespace and local name, or null.
	 */
	public SOAPElement getChildElement(Name name) {
		Iterator children = getChildElements(name);
		return children.hasNext() ? (SOAPElement)children.next() : null;
	}

	protected SOAPElement findChild(Name name) {
		return getChildElement(name);
	}

	private static boolean matches(SOAPElement element, String uri, String localName) {
		Name name = element.getElementName();
		String elementUri = name.getURI() == null ? "" : name.getURI();
		return elementUri.equals(uri == null ? "" : uri) && name.getLocalName().equals(localName);
	}

	public Iterator getChildElements() {
		List children = new ArrayList();
		for(Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				child = (Node)createSOAPElement((Element)child);
				children.add(child);
			}
			else if(child instanceof javax.xml.soap.Node) {
				children.add(child);
			}
		}
		return children.iterator();
	}

	public Iterator getChildElements(Name name) {
		List children = new ArrayList();
		Iterator elements = getChildElementNodes();
		while(elements.hasNext()) {
			SOAPElement child = (SOAPElement)elements.next();
			if(matches(child, name.getURI(), name.getLocalName()))
				children.add(child);
		}
		return children.iterator();
	}

	public Iterator getChildElements(QName qname) {
		return getChildElements(SOAPName.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
	}

	public SOAPElement addChildElement(Name name) throws SOAPException {
		return addElement(name);
	}

	public SOAPElement addChildElement(QName qname) throws SOAPException {
		return addChildElement(SOAPName.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
	}

	/**
	 * The new element takes the default namespace in scope, if any.
	 */
	public SOAPElement addChildElement(String localName) throws SOAPException {
		return addChildElement(SOAPName.create(localName, null, getNamespaceURI("")));
	}

	public SOAPElement addChildElement(String localName, String prefix) throws SOAPException {
		String uri = getNamespaceURI(prefix);
		if(uri == null)
			throw new SOAPException("Unable to locate namespace for prefix " + prefix);
		return addChildElement(SOAPName.create(localName, prefix, uri));
	}

	public SOAPElement addChildElement(String localName, String prefix, String uri) throws SOAPException {
		return addChildElement(SOAPName.create(localName, prefix, uri));
	}

	/**
	 * Adds the element itself, or a deep copy of it when it belongs to another document.
	 */
	public SOAPElement addChildElement(SOAPElement element) throws SOAPException {
		Node node = element;
		if(element.getOwnerDocument() != getOwnerDocument())
			node = getOwnerDocument().importNode(element, true);
		addNode(node);
		return createSOAPElement((Element)node);
	}

	public void removeContents() {
		while(getFirstChild() != null)
			removeChild(getFirstChild());
	}

	public SOAPElement addTextNode(String text) throws SOAPException {
		addNode(getOwnerDocument().createTextNode(text));
		return this;
	}

	public SOAPElement addAttribute(Name name, String value) throws SOAPException {
		// An attribute without a prefix is in no namespace, whatever URI the name carries.
		String uri = name.getURI();
		if(StringUtil.isNullEmptyOrBlank(uri)) {
			setAttribute(name.getQualifiedName(), value);
		}
		else if(StringUtil.isNullEmptyOrBlank(name.getPrefix())) {
			setAttribute(name.getLocalName(), value);
		}
		else {
			setAttributeNS(uri, qualifiedName(name.getLocalName(), name.getPrefix()), value);
			checkNamespaceIsDeclared(name.getPrefix(), uri);
		}
		return this;
	}

	public SOAPElement addAttribute(QName qname, String value) throws SOAPException {
		return addAttribute(SOAPName.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()), value);
	}

	private Attr getAttributeNode(Name name) {
		String uri = name.getURI();
		if(StringUtil.isNullEmptyOrBlank(uri))
			return getAttributeNode(name.getQualifiedName());
		Attr attr = getAttributeNodeNS(uri, name.getLocalName());
		if(attr == null && StringUtil.isNullEmptyOrBlank(name.getPrefix()))
			attr = getAttributeNode(name.getLocalName());
		return attr;
	}

	/**
	 * Null when the attribute is absent.
	 */
	public String getAttributeValue(Name name) {
		Attr attr = getAttributeNode(name);
		return attr == null ? null : attr.getValue();
	}

	public String getAttributeValue(QName qname) {
		return getAttributeValue(SOAPName.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
	}

	public boolean removeAttribute(Name name) {
		Attr attr = getAttributeNode(name);
		if(attr == null)
			return false;
		removeAttributeNode(attr);
		return true;
	}

	public boolean removeAttribute(QName qname) {
		return removeAttribute(SOAPName.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
	}

	private static boolean isNamespaceDeclaration(Attr attr) {
		return attr.getName().equals(SOAPConstants.NAMESPACE_DECL) || attr.getName().startsWith(SOAPConstants.NAMESPACE_DECL + ":");
	}

	/**
	 * The names of all attributes but the namespace declarations.
	 */
	public Iterator getAllAttributes() {
		List names = new ArrayList();
		NamedNodeMap attributes = getAttributes();
		for(int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr)attributes.item(i);
			if(!isNamespaceDeclaration(attr))
				names.add(attr.getNamespaceURI() == null ? SOAPName.create(attr.getName()) : copyName(attr));
		}
		return names.iterator();
	}

	private static SOAPName copyName(Attr attr) {
		return SOAPName.create(attr.getLocalName(), attr.getPrefix(), attr.getNamespaceURI());
	}

	public Iterator getAllAttributesAsQNames() {
		List names = new ArrayList();
		Iterator attributes = getAllAttributes();
		while(attributes.hasNext()) {
			Name name = (Name)attributes.next();
			names.add(new QName(name.getURI(), name.getLocalName(), name.getPrefix()));
		}
		return names.iterator();
	}

	public SOAPElement addNamespaceDeclaration(String prefix, String uri) throws SOAPException {
		if(StringUtil.isNullEmptyOrBlank(prefix))
			setAttributeNS(SOAPConstants.XMLNS_URI, SOAPConstants.NAMESPACE_DECL, uri);
		else
			setAttributeNS(SOAPConstants.XMLNS_URI, SOAPConstants.NAMESPACE_DECL + ":" + prefix, uri);
		return this;
	}

	public boolean removeNamespaceDeclaration(String prefix) {
		String localName = StringUtil.isNullEmptyOrBlank(prefix) ? SOAPConstants.NAMESPACE_DECL : prefix;
		if(getAttributeNodeNS(SOAPConstants.XMLNS_URI, localName) == null)
			return false;
		removeAttributeNS(SOAPConstants.XMLNS_URI, localName);
		return true;
	}

	/**
	 * The namespace bound to the prefix at this element, from this element's own name or the
	 * declarations on it and its ancestors; null when none is in scope.
	 */
	public String getNamespaceURI(String prefix) {
		if("xml".equals(prefix))
			return SOAPConstants.XML_NAMESPACE.getURI();
		return lookupNamespaceURI(StringUtil.isNullEmptyOrBlank(prefix) ? null : prefix);
	}

	/**
	 * The prefix bound to the namespace at this element, "" for a default namespace, or null.
	 */
	public String getNamespacePrefix(String uri) {
		if(uri == null)
			return null;
		for(Node node = this; node instanceof Element; node = node.getParentNode()) {
			Element element = (Element)node;
			if(uri.equals(element.getNamespaceURI()))
				return element.getPrefix() == null ? "" : element.getPrefix();
			NamedNodeMap attributes = element.getAttributes();
			for(int i = 0; i < attributes.getLength(); i++) {
				Attr attr = (Attr)attributes.item(i);
				if(isNamespaceDeclaration(attr) && uri.equals(attr.getValue()))
					return attr.getName().equals(SOAPConstants.NAMESPACE_DECL) ? "" : attr.getLocalName();
			}
		}
		return null;
	}

	/**
	 * The prefixes declared on this element.
	 */
	public Iterator getNamespacePrefixes() {
		return prefixes(new SOAPNamespaceIterator(this, false));
	}

	/**
	 * The prefixes declared on this element and its ancestors.
	 */
	public Iterator getVisibleNamespacePrefixes() {
		return prefixes(new SOAPNamespaceIterator(this, true));
	}

	private static Iterator prefixes(SOAPNamespaceIterator declarations) {
		List prefixes = new ArrayList();
		while(declarations.hasNext()) {
			Attr attr = declarations.nextNamespaceAttr();
			String prefix = attr.getName().equals(SOAPConstants.NAMESPACE_DECL) ? "" : attr.getLocalName();
			if(!prefixes.contains(prefix))
				prefixes.add(prefix);
		}
		return prefixes.iterator();
	}

	public QName createQName(String localName, String prefix) throws SOAPException {
		String uri = getNamespaceURI(prefix);
		if(uri == null)
			throw new SOAPException("Unable to locate namespace for prefix " + prefix);
		return new QName(uri, localName, prefix);
	}

	public Name getElementName() {
		String localName = getLocalName();
		if(localName == null)
			localName = SOAPName.getLocalNameFromTagName(getNodeName());
		return SOAPName.create(localName, getPrefix(), getNamespaceURI());
	}

	public QName getElementQName() {
		Name name = getElementName();
		return new QName(name.getURI(), name.getLocalName(), name.getPrefix());
	}

	public SOAPElement setElementQName(QName qname) throws SOAPException {
		try {
			getOwnerDocument().renameNode(this, emptyToNull(qname.getNamespaceURI()), qualifiedName(qname.getLocalPart(), qname.getPrefix()));
		}
		catch(DOMException e) {
			throw new SOAPException("Unable to rename element: " + e.getMessage(), e);
		}
		return this;
	}

	/**
	 * Declares the prefix on this element unless it is already bound to the namespace by a
	 * declaration here or on an ancestor.
	 */
	public void checkNamespaceIsDeclared(Name name) throws SOAPException {
		checkNamespaceIsDeclared(name.getPrefix(), name.getURI());
	}

	public void checkNamespaceIsDeclared(String prefix, String uri) throws SOAPException {
		if(StringUtil.isNullEmptyOrBlank(uri))
			return;
		if(prefix == null)
			prefix = "";
		String declName = prefix.equals("") ? SOAPConstants.NAMESPACE_DECL : prefix;
		for(Node node = this; node instanceof Element; node = node.getParentNode()) {
			Attr decl = ((Element)node).getAttributeNodeNS(SOAPConstants.XMLNS_URI, declName);
			if(decl != null) {
				if(uri.equals(decl.getValue()))
					return;
				break;
			}
		}
		addNamespaceDeclaration(prefix, uri);
	}

	public void setEncodingStyle(String encodingStyle) throws SOAPException {
		if(encodingStyle == null || !MessageUtil.isURI(encodingStyle))
			throw new IllegalArgumentException("Encoding style is not a URI: " + encodingStyle);
		addAttribute(getEncodingStyleName(), encodingStyle);
	}

	public String getEncodingStyle() {
		return getAttributeValue(getEncodingStyleName());
	}

	/**
	 * encodingStyle in the namespace of this element's SOAP envelope.
	 */
	private Name getEncodingStyleName() {
		String uri = SOAPConstants.SOAP_1_1_NAMESPACE_URI;
		String prefix = SOAPConstants.SOAP_NAMESPACE_PREFIX;
		Element root = getOwnerDocument().getDocumentElement();
		if(root != null && root.getNamespaceURI() != null) {
			uri = root.getNamespaceURI();
			if(root.getPrefix() != null)
				prefix = root.getPrefix();
		}
		return SOAPName.create(SOAPConstants.SOAP_ENCODING_STYLE_ATTR, prefix, uri);
	}

	/**
	 * The text of the text children, or null when there is none or an element child exists.
	 */
	public String getValue() {
		StringBuffer value = null;
		for(Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if(type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				if(value == null)
					value = new StringBuffer();
				value.append(child.getNodeValue());
			}
			else if(type == Node.ELEMENT_NODE) {
				return null;
			}
		}
		return value == null ? null : value.toString();
	}

	/**
	 * Sets the only text child, adding one when there are no children.
	 */
	public void setValue(String value) {
		Node child = getFirstChild();
		if(child == null) {
			appendChild(getOwnerDocument().createTextNode(value));
		}
		else if(child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE) {
			child.setNodeValue(value);
		}
		else {
			throw new IllegalStateException("Element does not have exactly one text child");
		}
	}

	/**
	 * The parent must be a SOAPElementImpl, or the cast throws ClassCastException.
	 */
	public void setParentElement(SOAPElement parent) throws SOAPException {
		if(parent == null)
			throw new IllegalArgumentException("parent is null");
		((SOAPElementImpl)parent).addNode(this);
	}

	public SOAPElement getParentElement() {
		Node parent = getParentNode();
		return parent instanceof SOAPElement ? (SOAPElement)parent : null;
	}

	/**
	 * Does nothing when the element has no parent.
	 */
	public void detachNode() {
		Node parent = getParentNode();
		if(parent != null)
			parent.removeChild(this);
	}

	/**
	 * Recycling only detaches the node; nothing is pooled or reset.
	 */
	public void recycleNode() {
		detachNode();
	}
}
