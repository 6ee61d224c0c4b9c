/*
 * Holds the SOAP part of a message: a set of MIME headers and a SOAPDocumentImpl whose root
 * element is the envelope. The part stands in for that DOM document by forwarding the Document and
 * Node methods to it. Content comes in through setContent, either parsed from a stream or taken
 * from a DOM node, and is imported into the document. getEnvelope checks the root and, on an empty
 * document, appends a new envelope from the subclass. For output, writeTo serializes the document
 * with the envelope's charset, and getMimePart and getAsDocumentContent wrap those bytes with the
 * version's media type and these headers.
 */
package com.elronor.webservices.soap;

import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.webservices.soap.document.SOAPDocumentException;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * The SOAP part of a message: MIME headers and a SOAPDocumentImpl holding the envelope. The DOM
 * Document methods are handed to that document. The envelope is created on first use when the
 * part has no content.
 */
public abstract class SOAPPartImpl extends SOAPPart {

	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.SOAPPartImpl");

	/**
	 * The DOM this part represents; every envelope lookup, serialization and forwarded Node method
	 * works on it.
	 */
	protected SOAPDocumentImpl document;

	/**
	 * Kept apart from the XML: these headers reach the output only through getMimePart and
	 * getAsDocumentContent, and are carried over by cloneSOAPNode.
	 */
	protected MimeHeaders headers = new MimeHeaders();

	protected SOAPPartImpl() {
		// The document is given this part, so the document can refer back to the part that owns
		// it.
		document = new SOAPDocumentImpl(this);
	}

	protected SOAPPartImpl(InputStream in) throws IOException, SOAPException {
		// this() must run first so the document exists before setContent imports the parsed
		// envelope into it.
		this();
		setContent(new StreamSource(in));
	}

	/**
	 * A new empty part of the same SOAP version.
	 */
	protected abstract SOAPPartImpl createSOAPPart();

	/**
	 * The media type of this SOAP version.
	 */
	protected abstract String getContentType();

	/**
	 * Called by getEnvelope with a null prefix when the document has no root yet.
	 */
	protected abstract SOAPEnvelopeImpl createNewSOAPEnvelope(String prefix) throws SOAPException;

	public SOAPDocumentImpl getDocument() {
		return document;
	}

	/**
	 * Returns the same object as getDocument, typed as a plain DOM Document.
	 */
	public Document getContentAsDocument() {
		return document;
	}

	/**
	 * An empty part of the same version carrying a copy of this part's MIME headers; the
	 * document's content is copied into it by SOAPDocumentImpl.cloneNode.
	 */
	public SOAPPartImpl cloneSOAPNode() {
		SOAPPartImpl part = createSOAPPart();
		// The new part's headers are replaced with what MessageUtil.copyHeaders returns for this
		// part's headers.
		part.headers = MessageUtil.copyHeaders(headers);
		return part;
	}

	/**
	 * The envelope, created when the document is still empty.
	 */
	public Element getSOAPDocumentElement() {
		try {
			return (Element)getEnvelope();
		}
		catch(SOAPException e) {
			// getEnvelope declares a checked SOAPException, which this method cannot throw, so the
			// message and cause are rewrapped in SOAPDocumentException.
			throw new SOAPDocumentException(e.getMessage(), e);
		}
	}

	public SOAPEnvelope getEnvelope() throws SOAPException {
		Element root = document.getRootDocumentElement();
		// Only an empty document gets a new envelope. The first call therefore changes the
		// document, and later calls return that same root.
		if(root == null) {
			SOAPEnvelopeImpl envelope = createNewSOAPEnvelope(null);
			document.appendChild(envelope);
			return envelope;
		}
		// Any other root, such as one parsed from a non-SOAP stream, is refused and its node name
		// is reported.
		if(!(root instanceof SOAPEnvelope))
			throw new SOAPException("Document element is not a SOAP Envelope: " + root.getNodeName());
		return (SOAPEnvelope)root;
	}

	/**
	 * Replaces the document's content with the envelope read from a stream or taken from a DOM
	 * node.
	 */
	public void setContent(Source source) throws SOAPException {
		Node node;
		try {
			// A StreamSource is read only through its InputStream. A null source falls to the else
			// branch and reports "null" as its class.
			if(source instanceof StreamSource)
				node = XMLDomDocumentFactory.getInstance().getXmlDocument(((StreamSource)source).getInputStream(), true).getDocumentElement();
			else if(source instanceof DOMSource)
				node = ((DOMSource)source).getNode();
			else
				throw new SOAPException("Unsupported Source: " + (source == null ? null : source.getClass().getName()));
			// A DOMSource may wrap a whole Document. Its root element is taken instead, because
			// the DOM does not allow a Document node to be imported.
			if(node instanceof Document)
				node = ((Document)node).getDocumentElement();
			// The node is imported as a deep copy before anything is removed. A failed import
			// therefore leaves the old content untouched, and the caller's node stays in its own
			// tree.
			node = document.importNode(node, true);
			// Clearing every child, comments and processing instructions included, leaves the new
			// node as the only child of the document.
			while(document.getFirstChild() != null)
				document.removeChild(document.getFirstChild());
			document.appendChild(node);
		}
		catch(SOAPException e) {
			// Rethrown as it is, so the unsupported-source message is not wrapped a second time by
			// the catch below.
			throw e;
		}
		catch(Exception e) {
			throw new SOAPException("Unable to set content of SOAP part", e);
		}
		// Validates the new root. If it is not an envelope this throws, but the new content is
		// already in place.
		getEnvelope();
	}

	public Source getContent() throws SOAPException {
		// Makes sure an envelope exists. The DOMSource wraps the live document, so changes to it
		// through the source show up in this part.
		getEnvelope();
		return new DOMSource(document);
	}

	/**
	 * Writes the document with the envelope's encoding and XML declaration setting.
	 */
	public void writeTo(OutputStream out) throws SOAPException, IOException {
		// The envelope must be a SOAPEnvelopeImpl, because its charset and XML declaration flag
		// drive the output format.
		SOAPEnvelopeImpl envelope = (SOAPEnvelopeImpl)getEnvelope();
		// The false argument turns off indenting, so whitespace is written as it stands in the
		// DOM.
		OutputFormat format = new OutputFormat(document, envelope.charset, false);
		format.setOmitXMLDeclaration(envelope.omitXmlDecl());
		XMLSerializer serializer = new XMLSerializer(out, format);
		// Serializes in namespace-aware mode, so prefixed names and their xmlns declarations are
		// written as namespaces.
		serializer.setNamespaces(true);
		serializer.serialize(document);
	}

	/**
	 * Serializes the whole envelope into memory. Each call runs writeTo again, so changes made in
	 * between show up in the bytes.
	 */
	protected byte[] getBytes() throws SOAPException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeTo(out);
			return out.toByteArray();
		}
		catch(IOException e) {
			throw new SOAPException("Unable to serialize SOAP part", e);
		}
	}

	protected String getContentTypeWithCharset() throws SOAPException {
		// For example, a media type of text/xml and a charset of UTF-8 give "text/xml;
		// charset=UTF-8". The call to getEnvelope also creates an envelope in an empty part.
		return getContentType() + "; charset=" + ((SOAPEnvelopeImpl)getEnvelope()).charset;
	}

	/**
	 * The serialized envelope as a MIME body part with this part's headers.
	 */
	public MimeBodyPart getMimePart() throws SOAPException {
		try {
			// Computed once and used for both the data source and the header, so the two always
			// agree.
			String contentType = getContentTypeWithCharset();
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(getBytes(), contentType)));
			MessageUtil.copyMimeHeaders(headers, part);
			// Set after the part's own headers are copied, so it replaces any Content-Type among
			// them.
			part.setHeader("Content-Type", contentType);
			return part;
		}
		catch(SOAPException e) {
			// A SOAPException from serialization passes through unchanged; only other failures,
			// such as MIME errors, are wrapped below.
			throw e;
		}
		catch(Exception e) {
			throw new SOAPException("Unable to get MimePart for SOAP part", e);
		}
	}

	/**
	 * The serialized envelope as document content of this version's media type.
	 */
	public MimeContent getAsDocumentContent() throws SOAPException {
		try {
			// The content object gets the same media type and charset string as getMimePart uses.
			DocumentContent content = DocumentContent.getInstance(getContentTypeWithCharset());
			content.setContent(getBytes());
			MessageUtil.copyMimeHeaders(headers, content);
			// SOAP over HTTP sends the envelope as it is; a transport that needs another encoding
			// (e-mail: base64) sets it on this part.
			if (content.getContentTransferEncoding() == null) content.setContentTransferEncoding("binary");
			return content;
		}
		catch(SOAPException e) {
			throw e;
		}
		catch(Exception e) {
			throw new SOAPException("Unable to get content of SOAP part", e);
		}
	}

	/**
	 * The MIME header methods below act only on the headers held here and never touch the XML
	 * content.
	 */
	public void removeMimeHeader(String name) {
		headers.removeHeader(name);
	}

	public void removeAllMimeHeaders() {
		headers.removeAllHeaders();
	}

	/**
	 * MimeHeaders returns null when no header of that name is present.
	 */
	public String[] getMimeHeader(String name) {
		return headers.getHeader(name);
	}

	public void setMimeHeader(String name, String value) {
		headers.setHeader(name, value);
	}

	public void addMimeHeader(String name, String value) {
		headers.addHeader(name, value);
	}

	public Iterator getAllMimeHeaders() {
		return headers.getAllHeaders();
	}

	public Iterator getMatchingMimeHeaders(String[] names) {
		return headers.getMatchingHeaders(names);
	}

	public Iterator getNonMatchingMimeHeaders(String[] names) {
		return headers.getNonMatchingHeaders(names);
	}

	/**
	 * A part has no value of its own.
	 */
	public String getValue() {
		// A part is not an element and holds no text of its own, so there is no value to report.
		return null;
	}

	public void setValue(String value) {
		// This always throws, whatever the argument.
		throw new IllegalStateException("A SOAP part has no value");
	}

	public void setParentElement(SOAPElement parent) throws SOAPException {
		// A part is always the top of its tree, so attaching it under an element is refused.
		throw new SOAPException("A SOAP part cannot have a parent");
	}

	public SOAPElement getParentElement() {
		return null;
	}

	/**
	 * Nothing to detach, since a part has no parent.
	 */
	public void detachNode() {
	}

	public void recycleNode() {
	}

	/**
	 * The document that holds the envelope: the message builders create their elements in it.
	 */
	public Document getOwnerDocument() {
		// A DOM Document normally has no owner document. Returning the backing document instead
		// means code that creates nodes through getOwnerDocument builds them in the same document
		// that holds the envelope.
		return document;
	}

	/**
	 * The copy is a new part (see SOAPDocumentImpl.cloneNode).
	 */
	public Node cloneNode(boolean deep) {
		return document.cloneNode(deep);
	}

	/**
	 * From here to the end each Node and Document method forwards unchanged to the backing
	 * document, so the part and its document answer alike.
	 */
	public boolean getStrictErrorChecking() {
		return document.getStrictErrorChecking();
	}

	public boolean getXmlStandalone() {
		return document.getXmlStandalone();
	}

	public boolean hasAttributes() {
		return document.hasAttributes();
	}

	public boolean hasChildNodes() {
		return document.hasChildNodes();
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		return document.isDefaultNamespace(namespaceURI);
	}

	public boolean isEqualNode(Node other) {
		return document.isEqualNode(other);
	}

	public boolean isSameNode(Node other) {
		return document.isSameNode(other);
	}

	public boolean isSupported(String feature, String version) {
		return document.isSupported(feature, version);
	}

	public Object getFeature(String feature, String version) {
		return document.getFeature(feature, version);
	}

	public Object getUserData(String key) {
		return document.getUserData(key);
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return document.setUserData(key, data, handler);
	}

	public String getBaseURI() {
		return document.getBaseURI();
	}

	public String getDocumentURI() {
		return document.getDocumentURI();
	}

	public String getInputEncoding() {
		return document.getInputEncoding();
	}

	public String getLocalName() {
		return document.getLocalName();
	}

	public String getNamespaceURI() {
		return document.getNamespaceURI();
	}

	public String getNodeName() {
		return document.getNodeName();
	}

	public String getNodeValue() throws DOMException {
		return document.getNodeValue();
	}

	public String getPrefix() {
		return document.getPrefix();
	}

	public String getTextContent() throws DOMException {
		return document.getTextContent();
	}

	public String getXmlEncoding() {
		return document.getXmlEncoding();
	}

	public String getXmlVersion() {
		return document.getXmlVersion();
	}

	public String lookupNamespaceURI(String prefix) {
		return document.lookupNamespaceURI(prefix);
	}

	public String lookupPrefix(String namespaceURI) {
		return document.lookupPrefix(namespaceURI);
	}

	public Attr createAttribute(String name) throws DOMException {
		return document.createAttribute(name);
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		return document.createAttributeNS(namespaceURI, qualifiedName);
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		return document.createCDATASection(data);
	}

	public Comment createComment(String data) {
		return document.createComment(data);
	}

	public DOMConfiguration getDomConfig() {
		return document.getDomConfig();
	}

	public DOMImplementation getImplementation() {
		return document.getImplementation();
	}

	public DocumentFragment createDocumentFragment() {
		return document.createDocumentFragment();
	}

	public DocumentType getDoctype() {
		return document.getDoctype();
	}

	public Element createElement(String tagName) throws DOMException {
		return document.createElement(tagName);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return document.createElementNS(namespaceURI, qualifiedName);
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	public Element getElementById(String elementId) {
		return document.getElementById(elementId);
	}

	public EntityReference createEntityReference(String name) throws DOMException {
		return document.createEntityReference(name);
	}

	public NamedNodeMap getAttributes() {
		return document.getAttributes();
	}

	public Node adoptNode(Node source) throws DOMException {
		return document.adoptNode(source);
	}

	public Node appendChild(Node newChild) throws DOMException {
		return document.appendChild(newChild);
	}

	public Node getFirstChild() {
		return document.getFirstChild();
	}

	public Node getLastChild() {
		return document.getLastChild();
	}

	public Node getNextSibling() {
		return document.getNextSibling();
	}

	public Node getParentNode() {
		return document.getParentNode();
	}

	public Node getPreviousSibling() {
		return document.getPreviousSibling();
	}

	/**
	 * A node imported here belongs to the backing document. SOAPElementImpl.addNode checks exactly
	 * that before it appends a node without importing it again.
	 */
	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		return document.importNode(importedNode, deep);
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		return document.insertBefore(newChild, refChild);
	}

	public Node removeChild(Node oldChild) throws DOMException {
		return document.removeChild(oldChild);
	}

	public Node renameNode(Node node, String namespaceURI, String qualifiedName) throws DOMException {
		return document.renameNode(node, namespaceURI, qualifiedName);
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		return document.replaceChild(newChild, oldChild);
	}

	public NodeList getChildNodes() {
		return document.getChildNodes();
	}

	public NodeList getElementsByTagName(String tagName) {
		return document.getElementsByTagName(tagName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return document.getElementsByTagNameNS(namespaceURI, localName);
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		return document.createProcessingInstruction(target, data);
	}

	public Text createTextNode(String data) {
		return document.createTextNode(data);
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		return document.compareDocumentPosition(other);
	}

	/**
	 * Reports the backing document's node type, so callers treat the part as a document node.
	 */
	public short getNodeType() {
		return document.getNodeType();
	}

	/**
	 * Works on the whole backing document, envelope included.
	 */
	public void normalize() {
		document.normalize();
	}

	public void normalizeDocument() {
		document.normalizeDocument();
	}

	public void setDocumentURI(String documentURI) {
		document.setDocumentURI(documentURI);
	}

	public void setNodeValue(String nodeValue) throws DOMException {
		document.setNodeValue(nodeValue);
	}

	public void setPrefix(String prefix) throws DOMException {
		document.setPrefix(prefix);
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
		document.setStrictErrorChecking(strictErrorChecking);
	}

	public void setTextContent(String textContent) throws DOMException {
		document.setTextContent(textContent);
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		document.setXmlStandalone(xmlStandalone);
	}

	public void setXmlVersion(String xmlVersion) throws DOMException {
		document.setXmlVersion(xmlVersion);
	}
}
