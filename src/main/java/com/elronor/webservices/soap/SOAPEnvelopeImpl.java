package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Implementation of <code>SOAPEnvelope</code>.
 * 
 * @see javax.xml.soap.SOAPEnvelope
 */
public abstract class SOAPEnvelopeImpl extends SOAPElementImpl implements SOAPEnvelope {

	static Logger cat = Logger.getLogger(SOAPEnvelopeImpl.class.getName());

	protected SOAPHeaderImpl header;

	protected SOAPBodyImpl body;

	protected boolean omitXmlDecl;

	protected String charset;

	/**
	 * Instantiates a new <code>SOAPEnvelopeImpl</code> in the given document
	 * using the given <code>Name</code>, and adds <code>SOAPHeaderImpl</code> and <code>SOAPBodyImpl</code>
	 * as directed by the given boolean parameters.
	 * 
	 * @param ownerDoc
	 * @param name
	 * @param createHeader
	 * @param createBody
	 * @throws SOAPException
	 */
	protected SOAPEnvelopeImpl(SOAPDocumentImpl ownerDoc, Name name, boolean createHeader, boolean createBody) throws SOAPException {
		// The header is created before the body. addBody appends at the end, so the children end
		// up as Header, Body.
		this(ownerDoc,name);
		if (createHeader) {
			addHeader();
		}
		if (createBody) {
			addBody();
		}
	}

	/**
	 * Instantiates a new <code>SOAPEnvelopeImpl</code> in the given document
	 * using the given <code>Name</code>.
	 * 
	 * @param ownerDoc
	 * @param name
	 * @throws SOAPException
	 */
	protected SOAPEnvelopeImpl(SOAPDocumentImpl ownerDoc, Name name) throws SOAPException {
		super(ownerDoc,name);
		// The envelope's own namespace must be declared on the envelope element.
		checkNamespaceIsDeclared(getElementName());
		// By default the XML declaration is omitted and UTF-8 is used.
		omitXmlDecl = true;
		charset = SOAPConstants.CHARSET_UTF8;
	}

	/**
	 * Searches the child elements of this <code>SOAPEnvelopeImpl</code> for the
	 * child element with the body <code>Name</code> and stores it.
	 * 
	 * @throws SOAPException If there is a problem finding the body.
	 */
	protected void findBody() throws SOAPException {
		SOAPName bodyName = getBodyName(null);
		body = (SOAPBodyImpl) findChild(bodyName);
	}

	/**
	 * Searches the child elements of this <code>SOAPEnvelopeImpl</code> for the
	 * child element with the header <code>Name</code> and stores it.
	 * 
	 * @throws SOAPException If there is a problem finding the header.
	 */
	protected void findHeader() throws SOAPException {
		SOAPName headerName = getHeaderName(null);
		header = (SOAPHeaderImpl) findChild(headerName);
	}

	protected boolean omitXmlDecl() {
		return omitXmlDecl;
	}

	public void setOmitXmlDecl(boolean omit) {
		omitXmlDecl = omit;
	}

	public void setCharsetEncoding(String value) {
		charset = value;
	}

	public SOAPBody addBody() throws SOAPException {
		return addBody(null);
	}

	public SOAPBody getBody() throws SOAPException {
		// Searches the children again on every call rather than returning the cached field.
		findBody();
		return body;
	}

	public SOAPHeader addHeader() throws SOAPException {
		return addHeader(null);
	}

	public SOAPHeader getHeader() throws SOAPException {
		findHeader();
		return header;
	}

	/**
	 * Delegates to the <code>SOAPHeaderImpl</code> for finding header elements
	 * that are targeted at the given <code>actors</code>.
	 * 
	 * If there is no header in this <code>SOAPEnvelopeImpl</code>,
	 * then this method returns an empty list.
	 * 
	 * @return the list of <code>SOAPHeaderElementImpl</code> targeted at
	 * 			any of the actors in <code>actors</code>, or empty list.
	 */
	public List getHeadersByActor(List actors) {
		// Uses the header field as last set by addHeader or findHeader, without a new lookup.
		if (header != null) {
			return header.getHeadersByActor(actors);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Creates a <code>Name</code> with the given <code>localName</code> only.
	 */
	public Name createName(String localName) throws SOAPException {
		return SOAPName.create(localName);
	}

	public SOAPBody addBody(String prefix) throws SOAPException {
		findBody();
		// A null, empty or blank prefix falls back to the envelope's prefix, e.g. "soapenv" gives
		// "soapenv:Body".
		if (StringUtil.isNullEmptyOrBlank(prefix)) {
			prefix = getPrefix();
		}
		if (body == null) {
			SOAPName bodyName = getBodyName(prefix);
			body = (SOAPBodyImpl) createElement(bodyName);
			// A null reference node appends, so the body goes after any header already present.
			insertBefore(body,null);
			body.checkNamespaceIsDeclared(bodyName);
			return body;
		}
		// Only one body is allowed; a second call throws.
		throw new SOAPException("Body already exists");
	}

	/**
	 * Adds a child element with the given name. Body and header names are
	 * handed to <code>addBody</code> and <code>addHeader</code>.
	 * 
	 * @return the added <code>SOAPElement</code>.
	 */
	protected SOAPElement addElement(Name name) throws SOAPException {
		// Body and header names are routed to their own methods, so the uniqueness and ordering
		// rules apply instead of a plain append.
		if (getBodyName(null).equals(name)) {
			return addBody(name.getPrefix());
		} else if (getHeaderName(null).equals(name)) {
			return addHeader(name.getPrefix());
		} else {
			return super.addElement(name);
		}
	}

	/**
	 * Behaves exactly like <code>addHeader()</code>, but identifies the <code>Header</code>
	 * by the specified <code>prefix</code>, which is a registered <code>Namespace</code> of
	 * this <code>SOAPEnvelopeImpl</code>.
	 */
	public SOAPHeader addHeader(String prefix) throws SOAPException {
		if (StringUtil.isNullEmptyOrBlank(prefix)) {
			prefix = getPrefix();
		}
		// the header must be the first element inside the envelope,
		//  followed by the body.
		SOAPName headerName = getHeaderName(prefix);
		SOAPName bodyName = getBodyName(prefix);
		SOAPElement firstChild = null;
		Iterator eachChild = getChildElementNodes();
		// Only the first child element is checked. A leading header means a header already exists,
		// and anything but a body is rejected. In an empty envelope firstChild stays null.
		if (eachChild.hasNext()) {
			firstChild = (SOAPElement) eachChild.next();
			if (firstChild.getElementName().equals(headerName)) {
				throw new SOAPException("Header already exists");
			}
			if (!firstChild.getElementName().equals(bodyName)) {
				throw new SOAPException("First child of SOAP Envelope must be either a Header or Body");
			}
		}
		header = (SOAPHeaderImpl) createElement(headerName);
		// Inserting before the body keeps the Header first; with a null firstChild the header is
		// appended.
		insertBefore(header,firstChild);
		header.checkNamespaceIsDeclared(headerName);
		return header;
	}

	/**
	 * This method must be overridden.
	 */
	protected abstract SOAPName getBodyName(String ns);

	/**
	 * This method must be overridden.
	 */
	protected abstract SOAPName getHeaderName(String ns);

	public Name createName(String localName, String prefix) throws SOAPException {
		// The prefix must resolve to a namespace in scope, otherwise this throws instead of
		// building an unqualified name.
		String namespace = getNamespaceURI(prefix);
		if (namespace == null) {
			throw new SOAPException("Unable to locate namespace for prefix "+prefix);
		}
		return SOAPName.create(localName,prefix,namespace);
	}

	/**
	 * Creates a <code>SOAPName</code> from the given parts, rejecting the reserved
	 * <code>xmlns</code> prefix and an unprefixed <code>xmlns</code> local name.
	 * 
	 */
	public Name createName(String localName, String prefix, String uri) throws SOAPException {
		// "xmlns" is reserved for namespace declarations and cannot be an element prefix.
		if (SOAPConstants.NAMESPACE_DECL.equals(prefix)) {
			throw new SOAPException("Cannot declare reserved xmlns prefix");
		}
		if (prefix == null && SOAPConstants.NAMESPACE_DECL.equals(localName)) {
			throw new SOAPException("Qualified name cannot be xmlns");
		}
		return SOAPName.create(localName,prefix,uri);
	}

	/**
	 * Creates a <code>SOAPEnvelopeImpl</code> from the given source by importing it
	 * into the given <code>SOAPPartImpl</code>.
	 * 
	 * @param source
	 * @param soapPart
	 */
	public static SOAPEnvelopeImpl createEnvelope(Source source, SOAPPartImpl soapPart) throws SOAPException {
		Node node = null;
		try {
			// Only StreamSource and DOMSource are read; any other Source leaves node null.
			if (source instanceof StreamSource) {
				node = XMLDomDocumentFactory.getInstance().getXmlDocument(((StreamSource) source).getInputStream()).getDocumentElement();
			} else if (source instanceof DOMSource) {
				node = ((DOMSource) source).getNode();
			}
			// The node is deep-imported because DOM does not allow appending a node owned by
			// another document.
			node = soapPart.importNode(node,true);
			soapPart.appendChild(node);
			return (SOAPEnvelopeImpl) soapPart.getEnvelope();
		} catch (SOAPException e) {
			throw e;
		} catch (Exception e) {
			throw new SOAPException("Unable to create envelope from given source: ", e);
		}
	}

}
