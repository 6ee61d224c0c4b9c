package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AbstractCpaElement is the base class for data elements found within
 * a supporting Collaboration Protcol Profile or Agreement document.
 */
public abstract class AbstractCpaElement {
	// Class variables
	private Element element;
	
	/**
	 * Create empty AbstractCpaElement.
	 */
	public AbstractCpaElement() {
	}
	
	/**
	 * Constructor.  Designed to be called from classes
	 * operating on individual, useful elements from existing profiles.
	 *
	 * @param element				DOM element containing data for class			
	 * @throws CPPAParserException	if problem occurs during parsing CPP or CPA.
	 */
	public AbstractCpaElement( Element element ) throws CPPAParserException {
		// isCorrectType runs inside the constructor, before subclass fields are initialized, so an
		// override must rely only on its argument.
		if ( !isCorrectType( element ) ) {
			throw new CPPAParserException( 
				"element is not the correct type, " + 
				"Namespace URI = " + element.getNamespaceURI() + " - " + 
				"Element localname = " + element.getLocalName() );
		}
		
		// The parsed element is kept until createElement replaces it with a newly built one.
		this.element = element;
	}
	
	/**
	 * Provides access to the DOM Element object.
	 *
	 * @return  DOM Element object
	 */
	public Element getElement() {
		return element;
	} 

	/**
	 * [Package private use only] 
	 * Sets DOM element.
	 *
	 * @param e 	DOM Element object
	 */
	void setElement( Element e ) {
		element = e;
	}	

	/**
	 * Creates Element in <code>owningDocument</code> and sets in <code>element</code>. 
	 * 
	 * @param owningDocument	document containing Element to be created
	 * @return	Element created
	 * @throws	CPPAException
	 */
	protected Element createElement( Document owningDocument ) throws CPPAException {
		Element thisElement = null;
		try {
			// getNodeName is abstract; its URI and qualified name fix the new element's namespace
			// and prefix.
			NodeName name = getNodeName();
			thisElement = owningDocument.createElementNS( name.getURI(), name.getQualifiedName() );
			// After this, addAttribute and the getOther* methods act on the new element instead of
			// the parsed one.
			setElement( thisElement );
		}
		catch ( Exception e ) {
			// Any failure, including a DOM exception for an invalid name, is wrapped in
			// CPPAException.
			throw new CPPAException( "createElement caught Exception", e );
		}
		
		return thisElement;
	}
	
	/**
	 * Parses a numeric value read from the CPP or CPA; text such as "three" is reported as a
	 * CPPAParserException that names the value.
	 */
	protected static int parseIntValue(String name, String value) throws CPPAParserException {
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new CPPAParserException("Invalid " + name + " value: " + value);
		}
	}

	/**
	 * Provides access to raw Element objects within the document model either within
	 * an element not provided natively within this API or where access to the full,
	 * raw document is sought.  To work with the normal Java DOM API, the DOM Elements
	 * representing the different documents may be acquired using the public method
	 * provided in the individual classes.
	 *
	 * @param		localName	local name of element
	 * @param		namespaceUri	URI of namespace containing local name
	 * @return	Element sought or null if none is found
	 */
	public Element getOtherElement( String localName, String namespaceUri ) {
		Element other = null;
		// A blank namespaceUri selects the lookup that does not match on namespace.
		if ( StringUtil.isNullEmptyOrBlank( namespaceUri ) ) {
			other = XMLUtil.getFirstChildElement( getElement(), localName );
		}
		else {
			other = XMLUtil.getFirstChildElementNS( getElement(), localName, namespaceUri );
		}
		
		return other;
	}
	
	/**
	 * Provide the DOM Elements for all children elements that satisfy the tag name and 
	 * namespace URI criteria.
	 *
	 * @param		localName		local name of elements
	 * @param		namespaceUri	URI of namespace containing local name
	 * @return		NodeList object containing the elements
	 */
	public NodeList getOtherElements( String localName, String namespaceUri ) {
		NodeList others = null;
		if ( StringUtil.isNullEmptyOrBlank( namespaceUri ) ) {
			// getElementsByTagName matches the qualified tag name, so a prefixed element needs its
			// prefix in localName; both branches search all descendants.
			others = getElement().getElementsByTagName( localName );
		}
		else {
			others = getElement().getElementsByTagNameNS( namespaceUri, localName );
		}
		
		return others;
	}
	
	/**
	 * This method allows the addition of XML namespaces declared on the top level
	 * of the document.  If the optional prefix is not provided, the empty default
	 * namespace is used. An example valid call:
	 * <p>
	 * <code>addNamespaceDeclaration( "xs",http://www.w3.org/2001/XMLSchema" )</code> or
	 * <p>
	 * <code>addNamespaceDeclaration( "", "http://www.w3.org/2001/XMLSchema" )</code>
	 * <p>which generates the namespace declaration xmlns="http://www.w3.org/2001/XMLSchema".
 	 *
 	 * @param prefix		prefix for namespace, if nill, use default
	 * @param uri			URI for namespace
	 * @throws CPPAException
	 */		
	public void addNamespaceDeclaration( String prefix, String uri ) throws CPPAException {
		// A blank prefix yields the default declaration: ("xs", uri) gives xmlns:xs=uri, while
		// ("", uri) gives xmlns=uri.
		String ns = !StringUtil.isNullEmptyOrBlank( prefix ) ? "xmlns:" + prefix : "xmlns";
		// Declarations use the xmlns namespace URI, which sends addAttribute down its namespaced
		// branch and past its redeclaration step.
		NodeName attrName = new NodeName( ns, null, "http://www.w3.org/2000/xmlns/" );
		addAttribute( attrName, uri );
	}
	
	/**
	 * Allows the addition of an attribute on the element. 
	 * If the namespace is not contained in the start tag, this information must be provided.
	 *
	 * @param name	NodeName representing the attribute name and its namespace URI (if any).
	 * @param value		the attribute value
	 * @throws CPPAException
	 */
	protected void addAttribute( NodeName name, String value ) throws CPPAException {
		Element elem = getElement();
		Attr attr = createDOMAttribute( name, value );	
	
		// need to check if default namespace, if so, need to specifically set empty namespace
		if ( name.getURI().length() == 0 ) {
			elem.setAttributeNode( attr );
		}
		else {
			elem.setAttributeNodeNS( attr );
			// Declarations are excluded here; without this check, adding one would call
			// addNamespaceDeclaration again and recurse without end.
			if ( !name.getURI().equals( "http://www.w3.org/2000/xmlns/" ) ) {
				// Need to add the namespace to the model if not already defined
				String uri = elem.getNamespaceURI();
				// A declaration is added whenever the attribute's namespace differs from the
				// element's own; a null attribute prefix produces a default xmlns declaration.
				if ( ( uri == null ) || ( uri.length() == 0 ) || ( !uri.equals( name.getURI() ) ) ) {
					addNamespaceDeclaration( attr.getPrefix(), name.getURI() );
				}
			}
		}
	}
	
	private Attr createDOMAttribute( NodeName name, String value ) {
		Attr attr = null;
		Element elem = getElement();
		String uri = name.getURI();
		// A null or empty URI creates a DOM Level 1 attribute by local name; otherwise the
		// qualified name carries the prefix.
		if ( ( uri == null ) || ( uri.length() == 0 ) ) {
			attr = elem.getOwnerDocument().createAttribute( name.getLocalName() );	
		}
		else {
			attr = elem.getOwnerDocument().createAttributeNS( name.getURI(), name.getQualifiedName() );	
		}
		attr.setValue( value );
		
		return attr;
	}
	
	/**
	 * @param element	<code>Element</code> to be checked
	 * @return	true if the class contains the corresponding Collaboration Protocol Profile or Agreement
	 * 			element.  Subclasses may provide implementations to override this method. Default implementation
	 * 			simply returns true.
	 */
	protected boolean isCorrectType( Element element ) {
		// Accepts every element by default; overrides run during construction.
		return true;
	}

	protected abstract NodeName getNodeName();
	
	/**
	 * Implementations start from createElement, which also replaces the stored element.
	 */
	protected abstract Element populateElement( Document owningDocument ) throws CPPAException;
	
}
