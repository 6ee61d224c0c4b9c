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

	protected SOAPDocumentImpl document;

	protected MimeHeaders headers = new MimeHeaders();

	protected SOAPPartImpl() {
		document = new SOAPDocumentImpl(this);
	}

	protected SOAPPartImpl(InputStream in) throws IOException, SOAPException {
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

	protected abstract SOAPEnvelopeImpl createNewSOAPEnvelope(String prefix) throws SOAPException;

	public SOAPDocumentImpl getDocument() {
		return document;
	}

	public Document getContentAsDocument() {
		return document;
	}

	/**
	 * An empty part of the same version carrying a copy of this part's MIME headers; the
	 * document's content is copied into it by SOAPDocumentImpl.cloneNode.
	 */
	public SOAPPartImpl cloneSOAPNode() {
		SOAPPartImpl part = createSOAPPart();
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
			throw new SOAPDocumentException(e.getMessage(), e);
		}
	}

	public SOAPEnvelope getEnvelope() throws SOAPException {
		Element root = document.getRootDocumentElement();
		if(root == null) {
			SOAPEnvelopeImpl envelope = createNewSOAPEnvelope(null);
			document.appendChild(envelope);
			return envelope;
		}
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
			if(source instanceof StreamSource)
				node = XMLDomDocumentFactory.getInstance().getXmlDocument(((StreamSource)source).getInputStream(), true).getDocumentElement();
			else if(source instanceof DOMSource)
				node = ((DOMSource)source).getNode();
			else
				throw new SOAPException("Unsupported Source: " + (source == null ? null : source.getClass().getName()));
			if(node instanceof Document)
				node = ((Document)node).getDocumentElement();
			node = document.importNode(node, true);
			while(document.getFirstChild() != null)
				document.removeChild(document.getFirstChild());
			document.appendChild(node);
		}
		catch(SOAPException e) {
			throw e;
		}
		catch(Exception e) {
			throw new SOAPException("Unable to set content of SOAP part", e);
		}
		getEnvelope();
	}

	public Source getContent() throws SOAPException {
		getEnvelope();
		return new DOMSource(document);
	}

	/**
	 * Writes the document with the envelope's encoding and XML declaration setting.
	 */
	public void writeTo(OutputStream out) throws SOAPException, IOException {
		SOAPEnvelopeImpl envelope = (SOAPEnvelopeImpl)getEnvelope();
		OutputFormat format = new OutputFormat(document, envelope.charset, false);
		format.setOmitXMLDeclaration(envelope.omitXmlDecl());
		XMLSerializer serializer = new XMLSerializer(out, format);
		serializer.setNamespaces(true);
		serializer.serialize(document);
	}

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
		return getContentType() + "; charset=" + ((SOAPEnvelopeImpl)getEnvelope()).charset;
	}

	/**
	 * The serialized envelope as a MIME body part with this part's headers.
	 */
	public MimeBodyPart getMimePart() throws SOAPException {
		try {
			String contentType = getContentTypeWithCharset();
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(getBytes(), contentType)));
			MessageUtil.copyMimeHeaders(headers, part);
			part.setHeader("Content-Type", contentType);
			return part;
		}
		catch(SOAPException e) {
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

	public void removeMimeHeader(String name) {
		headers.removeHeader(name);
	}

	public void removeAllMimeHeaders() {
		headers.removeAllHeaders();
	}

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
		return null;
	}

	public void setValue(String value) {
		throw new IllegalStateException("A SOAP part has no value");
	}

	public void setParentElement(SOAPElement parent) throws SOAPException {
		throw new SOAPException("A SOAP part cannot have a parent");
	}

	public SOAPElement getParentElement() {
		return null;
	}

	public void detachNode() {
	}

	public void recycleNode() {
	}

	/**
	 * The document that holds the envelope: the message builders create their elements in it.
	 */
	public Document getOwnerDocument() {
		return document;
	}

	/**
	 * The copy is a new part (see SOAPDocumentImpl.cloneNode).
	 */
	public Node cloneNode(boolean deep) {
		return document.cloneNode(deep);
	}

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

	public boolean isDefaultNamespace(String arg0) {
		return document.isDefaultNamespace(arg0);
	}

	public boolean isEqualNode(Node arg0) {
		return document.isEqualNode(arg0);
	}

	public boolean isSameNode(Node arg0) {
		return document.isSameNode(arg0);
	}

	public boolean isSupported(String arg0, String arg1) {
		return document.isSupported(arg0, arg1);
	}

	public Object getFeature(String arg0, String arg1) {
		return document.getFeature(arg0, arg1);
	}

	public Object getUserData(String arg0) {
		return document.getUserData(arg0);
	}

	public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {
		return document.setUserData(arg0, arg1, arg2);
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

	public String lookupNamespaceURI(String arg0) {
		return document.lookupNamespaceURI(arg0);
	}

	public String lookupPrefix(String arg0) {
		return document.lookupPrefix(arg0);
	}

	public Attr createAttribute(String arg0) throws DOMException {
		return document.createAttribute(arg0);
	}

	public Attr createAttributeNS(String arg0, String arg1) throws DOMException {
		return document.createAttributeNS(arg0, arg1);
	}

	public CDATASection createCDATASection(String arg0) throws DOMException {
		return document.createCDATASection(arg0);
	}

	public Comment createComment(String arg0) {
		return document.createComment(arg0);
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

	public Element createElement(String arg0) throws DOMException {
		return document.createElement(arg0);
	}

	public Element createElementNS(String arg0, String arg1) throws DOMException {
		return document.createElementNS(arg0, arg1);
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	public Element getElementById(String arg0) {
		return document.getElementById(arg0);
	}

	public EntityReference createEntityReference(String arg0) throws DOMException {
		return document.createEntityReference(arg0);
	}

	public NamedNodeMap getAttributes() {
		return document.getAttributes();
	}

	public Node adoptNode(Node arg0) throws DOMException {
		return document.adoptNode(arg0);
	}

	public Node appendChild(Node arg0) throws DOMException {
		return document.appendChild(arg0);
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

	public Node importNode(Node arg0, boolean arg1) throws DOMException {
		return document.importNode(arg0, arg1);
	}

	public Node insertBefore(Node arg0, Node arg1) throws DOMException {
		return document.insertBefore(arg0, arg1);
	}

	public Node removeChild(Node arg0) throws DOMException {
		return document.removeChild(arg0);
	}

	public Node renameNode(Node arg0, String arg1, String arg2) throws DOMException {
		return document.renameNode(arg0, arg1, arg2);
	}

	public Node replaceChild(Node arg0, Node arg1) throws DOMException {
		return document.replaceChild(arg0, arg1);
	}

	public NodeList getChildNodes() {
		return document.getChildNodes();
	}

	public NodeList getElementsByTagName(String arg0) {
		return document.getElementsByTagName(arg0);
	}

	public NodeList getElementsByTagNameNS(String arg0, String arg1) {
		return document.getElementsByTagNameNS(arg0, arg1);
	}

	public ProcessingInstruction createProcessingInstruction(String arg0, String arg1) throws DOMException {
		return document.createProcessingInstruction(arg0, arg1);
	}

	public Text createTextNode(String arg0) {
		return document.createTextNode(arg0);
	}

	public short compareDocumentPosition(Node arg0) throws DOMException {
		return document.compareDocumentPosition(arg0);
	}

	public short getNodeType() {
		return document.getNodeType();
	}

	public void normalize() {
		document.normalize();
	}

	public void normalizeDocument() {
		document.normalizeDocument();
	}

	public void setDocumentURI(String arg0) {
		document.setDocumentURI(arg0);
	}

	public void setNodeValue(String arg0) throws DOMException {
		document.setNodeValue(arg0);
	}

	public void setPrefix(String arg0) throws DOMException {
		document.setPrefix(arg0);
	}

	public void setStrictErrorChecking(boolean arg0) {
		document.setStrictErrorChecking(arg0);
	}

	public void setTextContent(String arg0) throws DOMException {
		document.setTextContent(arg0);
	}

	public void setXmlStandalone(boolean arg0) throws DOMException {
		document.setXmlStandalone(arg0);
	}

	public void setXmlVersion(String arg0) throws DOMException {
		document.setXmlVersion(arg0);
	}
}
