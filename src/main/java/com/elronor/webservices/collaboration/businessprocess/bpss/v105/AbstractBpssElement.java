/*
 * Base for objects that each mirror one BPSS XML element and keep a reference to that DOM element.
 * A subclass either receives a parsed element through the checking constructor or builds a new one
 * with createElement, which names it from the subclass's getNodeName and stores it. The attribute
 * and child-lookup helpers all act on that stored element, so one must be in place before they are
 * called.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractBpssElement {
    private static final Logger logger = Logger.getLogger(AbstractBpssElement.class.getName());

    private Element element;
    
    /**
     * Standard Java Bean Constructor
     */
    public AbstractBpssElement() { }
    
    /**
     * The type check runs before the element is stored, so a rejected element never becomes this
     * object's state; the base check accepts every element, and subclasses narrow it by overriding
     * isCorrectType.
     */
    public AbstractBpssElement(Element element) throws BPSSParserException {
        if (!isCorrectType(element)) {
            throw new BPSSParserException("element is not the correct type, Namespace URI = " 
            				+ element.getNamespaceURI() + " - Element localname = " + element.getLocalName());
        }
        this.element = element;
    }
    
    public Element getElement() {
        return element;
    }
    
    void setElement(Element element) {
        this.element = element;
    }
    
    /**
     * Creates a namespaced element in the given document and makes it this object's element,
     * replacing any earlier one; as with any DOM createElementNS call, the new node has no parent
     * yet. Any failure, including one from getNodeName, is rethrown as a BPSSException with the
     * original as cause.
     */
    protected Element createElement(Document owningDocument) throws BPSSException {
        try {
            NodeName name = getNodeName();
            Element thisElement =
                owningDocument.createElementNS(name.getURI(), name.getQualifiedName());
            setElement(thisElement);
            
            return thisElement;
        }
        catch (Exception e) {
            throw new BPSSException("createElement caught Exception", e);
        }
    }
    
    /**
     * A null, empty or blank namespace selects the lookup by local name alone; otherwise the first
     * match must also be in that namespace.
     */
    public Element getOtherElement(String localName, String namespaceUri) {
        Element other = null;

        if(StringUtil.isNullEmptyOrBlank(namespaceUri)) {
            other = XMLUtil.getFirstChildElement(this.getElement(), localName);
        }
        else {
            other = XMLUtil.getFirstChildElementNS(this.getElement(), localName, namespaceUri);
        }
        
        return other;        
    }
    
    /**
     * Unlike getOtherElement, this searches all descendants in document order, as DOM
     * getElementsByTagName does; with no namespace the name is compared to the full tag name,
     * including any prefix.
     */
    public NodeList getOtherElements(String localName, String namespaceUri) {       
        NodeList others = null;

        if(StringUtil.isNullEmptyOrBlank(namespaceUri)) {
            others = this.getElement().getElementsByTagName(localName);
        }
        else {
            others = this.getElement().getElementsByTagNameNS(namespaceUri, localName);
        }        
        
        return others;                   
    }

    /**
     * Adds a namespace declaration to the current Element
     * @param prefix String
     * @param uri String
     */
    public void addNamespaceDeclaration(String prefix, String uri) throws BPSSException {
        // A blank prefix declares the default namespace, so 'xlink' gives xmlns:xlink and '' gives
        // xmlns; because the name carries the xmlns namespace URI, addAttribute adds no further
        // declaration and does not call back here.
        String ns = !StringUtil.isNullEmptyOrBlank(prefix) ? "xmlns:"+prefix : "xmlns";
        NodeName attrName = new NodeName(ns, null, "http://www.w3.org/2000/xmlns/");
        
        addAttribute(attrName, uri);
    }

    protected void addAttribute(NodeName name, String value) throws BPSSException {
        Element elem = getElement();
        
        Attr attr = createDOMAttribute(name, value);
        // Attributes with an empty URI are set by plain name; all others go through the
        // namespace-aware setter, which replaces any attribute with the same URI and local name.
        if (name.getURI().length() == 0) {
            elem.setAttributeNode(attr);
        }
        else {
            elem.setAttributeNodeNS(attr);
            if (!name.getURI().equals("http://www.w3.org/2000/xmlns/")) {
                // Add the namespace declaration if needed
                String uri = elem.getNamespaceURI();
                // When the attribute's namespace differs from the element's own, a declaration for
                // the attribute's prefix is added to this element.
                if (uri == null || uri.length() == 0 || !uri.equals(name.getURI())) {
                    addNamespaceDeclaration(attr.getPrefix(), name.getURI());
                }
            }
        }
    }
    
    private Attr createDOMAttribute(NodeName name, String value) {
        Attr attr = null;
        Element elem = getElement();
        
        String uri = name.getURI();
        if (uri == null || uri.length() == 0) {
            attr = elem.getOwnerDocument().createAttribute(name.getLocalName());
        }
        else {
            attr = elem.getOwnerDocument().createAttributeNS(name.getURI(), name.getQualifiedName());
        }
        
        attr.setValue(value);
        
        return attr;
    }
    
    /**
     * A non-blank unprefixed attribute wins; otherwise the same local name in the BPSS namespace
     * is returned, which may be empty, so callers test the result with isNullEmptyOrBlank.
     */
    protected String getAttribute(Element element, String name) {
        String attribute = null;
        
        attribute = element.getAttribute(name);
        if (StringUtil.isNullEmptyOrBlank(attribute)) {
            attribute = element.getAttributeNS(BPSSConstants.BPSS_NAMESPACE_URI, name);
        }
        
        return attribute;
    }

    protected boolean isCorrectType(Element element) {
        return true;
    }

    protected abstract NodeName getNodeName();
    
    protected Element populateElement(Document owningDocument) throws BPSSException {
    	return getElement();
    }
}
