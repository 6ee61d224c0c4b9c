package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Class that represents the SOAPBody
*/
public abstract class SOAPBodyImpl extends SOAPElementImpl implements SOAPBody
{
	/**
	 * The fault element
	 */
	protected SOAPFault fault;

	/**
	Constructs a SOAPBody
	@param ownerDoc
	@param bodyName
	 */
	protected SOAPBodyImpl(SOAPDocumentImpl ownerDoc, SOAPName bodyName)
	{
		// The body is built unattached; setParentElement below only accepts an envelope as its
		// parent.
		super(ownerDoc, bodyName);
	}

	/**
	Initializes the fault
	 */
	protected void initializeFault()
	{
		// The field is recomputed from the current children on every call, so a fault added or
		// removed through plain DOM calls is picked up. The cast means findFault must return a
		// SOAPFaultImpl or null.
		fault = (SOAPFaultImpl)findFault();
	}

	/**
	Determines if a fault exist
	@return boolean that represents whether or not a fault exist
	 */
	public boolean hasFault()
	{
		// The cached field is never trusted here; the children are rescanned on each call.
		initializeFault();
		return fault != null;
	}

	/**
	Finds the fault
	@return SOAPElement that represents the fault
	 */
	protected SOAPElement findFault()
	{
		// Returns the first child the subclass accepts as a fault, or null when none matches,
		// including an empty body.
		Iterator children = getChildElementNodes();
		while(children.hasNext())
		{
			SOAPElement child = (SOAPElement)children.next();
			if(isFault(child))
				return child;
		}
		return null;
	}

	/**
	Determines if the SOAPElement is a SOAPFault
	@param SOAPElement
	@return boolean
	 */
	protected abstract boolean isFault(SOAPElement element);

	/**
	Sets the SOAPElement as the parent
	@param SOAPElement
	 */
	public void setParentElement(SOAPElement element) throws SOAPException
	{
		// A body may only sit directly under an envelope. Any other parent, and null, is rejected
		// with IllegalArgumentException.
		if(!(element instanceof SOAPEnvelope))
			throw new IllegalArgumentException("element must be an instance of SOAPEnvelope");
		else
			super.setParentElement(element);
	}

	/**
	Adds a fault to the SOAPBody
	@return SOAPFault
	 */
	public SOAPFault addFault() throws SOAPException
	{
		// Only one fault per body is allowed, so a second call throws SOAPException.
		if(hasFault())
			throw new SOAPException("SOAP Fault already exists");

		fault = createFaultElement();
		addNode(fault);
		// The defaults are fault code Server in the SOAP 1.1 envelope namespace and a placeholder
		// string, so a new fault always carries both. The addFault overloads then overwrite them.
		fault.setFaultCode(SOAPName.create("Server",
 null, "http://schemas.xmlsoap.org/soap/envelope/"));
		fault.setFaultString("Fault string, and possibly fault code, not set");
		return fault;
	}

	/**
	Creates a SOAPFault
	@return SOAPFault
	 */
	protected abstract SOAPFault createFaultElement();

	/**
	Gets the SOAPFault
	@return SOAPFault
	 */
	public SOAPFault getFault()
	{
		if(hasFault())
			return fault;

		return null;
	}

	/**
	Adds an element to the SOAPBody
	@param Name
	@return SOAPBodyElement
	 */
	public SOAPBodyElement addBodyElement(Name name)throws SOAPException
	{
		// The factory may return a specialised element for some names. When it returns null, the
		// subclass builds a generic body element instead.
		SOAPBodyElement newBodyElement =
			(SOAPBodyElement)SOAPElementFactory.createNamedElement(
				((SOAPDocumentImpl)getOwnerDocument()).getDocument(),
				name.getLocalName(),
				name.getPrefix(),
				name.getURI());

		if(newBodyElement == null)
			newBodyElement = createBodyElement(name);

		addNode(newBodyElement);
		return newBodyElement;
	}

	/**
	Adds an element to the SOAPBody
	@param QName
	@return SOAPBodyElement
	 */
	public SOAPBodyElement addBodyElement(QName qname) throws SOAPException
	{
		return null;
	}

	/**
	Creates a SOAPBodyElement
	@param Name
	@return SOAPBodyElement
	 */
	protected abstract SOAPBodyElement createBodyElement(Name name);

	/**
	Gets the fault name
	@param String
	@return SOAPName
	 */
	protected abstract SOAPName getFaultName(String faultCode);

	/**
	Adds a document to the SOAPBody
	@return SOAPBodyElement
	 */
	public SOAPBodyElement addDocument(Document document) throws SOAPException
	{
		// appendChild moves the root out of the caller's document into the fragment, so that
		// document is left without a root. The fragment is then deep-copied into this body's
		// document.
		DocumentFragment docFrag = document.createDocumentFragment();
		Element rootElement = document.getDocumentElement();
		docFrag.appendChild(rootElement);
		Document ownerDoc = getOwnerDocument();

		Node replacingNode = ownerDoc.importNode(docFrag, true);

		addNode(replacingNode);

		// This returns the last child with the root's name, which is the one just added. It
		// returns null if nothing matches.
		Iterator i = getChildElements(copyName(rootElement));
		SOAPBodyElement added = null;
		while(i.hasNext())
			added = (SOAPBodyElement)i.next();

		return added;
	}

	/**
	Extracts the Document
	@return Document
	 */
	public Document extractContentAsDocument()
		throws SOAPException
	{
		return null;
	}

	/**
	Adds an Element
	@param Name
	@return SOAPElement
	 */
	protected SOAPElement addElement(Name name)
		throws SOAPException
	{
		return addBodyElement(name);
	}

	/**
	Determines if the Elements are of the right type
	@param Element
	@return boolean
	 */
	public boolean isCorrectType(Element element)
	{
		// Matches only an element named Body in this body's own namespace. A null element gives
		// false.
		return element != null &&
			getNamespaceURI().equals(element.getNamespaceURI()) &&
			"Body".equals(element.getLocalName());
	}

	/**
	Creates a SOAPElement
	@param Element
	@return SOAPElement
	 */
	protected SOAPElement createSOAPElement(Element element)
	{
		// Plain DOM children are replaced by a subclass body element with the same name. Elements
		// that are already body elements are returned unchanged.
		if(element instanceof SOAPBodyElement)
			return(SOAPElement)element;
		else
			return SOAPElementImpl.replaceElement(element, (SOAPElementImpl)createBodyElement(copyName(element)));
	}

	/**
	Adds a fault
	@param Name
	@param String
	@return SOAPFault
	 */
	public SOAPFault addFault(Name faultCode, String faultString) throws SOAPException
	{
		// Throws before any code or string is applied if the body already has a fault.
		SOAPFault fault = addFault();
		fault.setFaultCode(faultCode);
		fault.setFaultString(faultString);
		return fault;
	}

	/**
	Adds a fault
	@param QName
	@param String
	@return SOAPFault
	 */
	public SOAPFault addFault(QName faultCode , String faultString) throws SOAPException
	{
		return null;
	}

	/**
	Adds a fault
	@param Name
	@param String
	@param Locale
	@return SOAPFault
	 */
	public SOAPFault addFault(Name faultCode, String faultString, Locale locale) throws SOAPException
	{
		SOAPFault fault = addFault();
		fault.setFaultCode(faultCode);
		fault.setFaultString(faultString, locale);
		return fault;
	}

	/**
	Adds a fault
	@param QName
	@param String
	@param Locale
	@return SOAPFault
	 */
	public SOAPFault addFault(QName faultCode , String faultString, Locale locale) throws SOAPException
	{
		return null;
	}
}
