package com.elronor.rosettanet.standards;

import com.dalrolia.util.StringUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * Parser for the RNIF Service Content document that is based on schema rather
 * than DTD. Because the underlying structure of the document changes the methods
 * will always return null. For schema based service content one should use
 * getToRoutingId() and getFromRoutingId().
 * 
 */
public class SchemaBasedServiceContentParser implements ServiceContentParser {
	/**
	 * The logger used by this class
	 */
	private static final Logger logger = Logger.getLogger(SchemaBasedServiceContentParser.class.getName());

	private Document document;

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the dom4j document representation of the underlying RNIF XML
	 */
	public SchemaBasedServiceContentParser(Document document) {
		if (document == null)
			throw new IllegalArgumentException("Document cannot be null");
		this.document = document;

		// A root element without a namespace is taken as DTD-based and rejected here.
		if (!isSchemaBasedServiceContent(document))
			throw new IllegalArgumentException("Not a schema based service content.");
	}

	/**
	 * Extract the toRoutingId from the schema based RNIF <i>Service Content
	 * Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document toRole.
	 */
	public String getToRoutingId() {
		// Each missing level logs a warning and returns null rather than throwing.
		Element documentHeader = getDocumentHeaderElement();
		if (documentHeader == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader Element");
			return null;
		}

		Element receiver = getReceiverElement(documentHeader);
		if (receiver == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader/sshd:Receiver Element");
			return null;
		}

		Element partnerIdentification = getPartnerIdentificationElement(receiver);
		if (partnerIdentification == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader/sshd:Receiver/upi:PartnerIdentification Element");
			return null;
		}

		Element routingId = getRoutingId(partnerIdentification);
		if (routingId == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader/sshd:Receiver/upi:PartnerIdentification/udt:*[1] Element");
			return null;
		}

		return routingId.getText();
	}

	/**
	 * Path-based lookup is not offered for schema content; ServiceContent calls this only when the
	 * action configures a path.
	 */
	public String getToRoutingId(String xpath) {
		throw new IllegalArgumentException("Cannot retrieve the toRoutingId from schema using xpath " + xpath);
	}

	public String getFromRoutingId(String xpath) {
		throw new IllegalArgumentException("Cannot retrieve the fromRoutingId from schema using xpath " + xpath);
	}

	/**
	 * Extract the fromRoutingId from the schema based RNIF <i>Service Content
	 * Document</i>.
	 * 
	 * @return the value extracted from the Service Content Document fromRole.
	 */
	public String getFromRoutingId() {
		Element documentHeader = getDocumentHeaderElement();
		if (documentHeader == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader Element");
			return null;
		}

		Element sender = getSenderElement(documentHeader);
		if (sender == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader/sshd:Sender Element");
			return null;
		}

		Element partnerIdentification = getPartnerIdentificationElement(sender);
		if (partnerIdentification == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader/sshd:Sender/upi:PartnerIdentification Element");
			return null;
		}

		Element routingId = getRoutingId(partnerIdentification);
		if (routingId == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader/sshd:Sender/upi:PartnerIdentification/udt:*[1] Element");
			return null;
		}

		return routingId.getText();
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getToRole() {
		return null;
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getFromRole() {
		return null;
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getToSupplyChainCode() {
		return null;
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getFromSupplyChainCode() {
		return null;
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getToClassificationCode() {
		return null;
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getFromClassificationCode() {
		return null;
	}

	/**
	 * Not used
	 * 
	 * @return null
	 */
	public String getGlobalDocumentFunctionCode() {
		return null;
	}

	/**
	 * Extract the value from the document identifier in the RNIF <i>Service
	 * Content Document</i>.
	 *
	 * @param xPath
	 *            A simple xpath value that informs the parser where to look for
	 *            the Document Identifier.  Use null for the default location.
	 *
	 * @param separator
	 *            If set instantiate the DocumentIdentification with this value.
	 * 			  If null use default DocumentIdentification.DEFAULT_SEPARATOR.
	 *
	 * @return the value extracted from the document identifier.
	 */
	public DocumentIdentification getThisDocumentIdentifier(String xPath, String separator) {
		// Repeats the constructor's namespace check before reading.
		if (!isSchemaBasedServiceContent(document))
			throw new IllegalStateException("Not a schema based service content.");

		// The path is evaluated against the document, so a caller's path may be absolute.
		String path = StringUtil.isNullEmptyOrBlank(xPath) ? GetDocumentIdentifierXpath() : xPath;
		Node node = path == null ? null : document.selectSingleNode(path);
		// Unlike the DTD parser, a missing node yields null rather than an empty
		// DocumentIdentification.
		return node == null ? null : new DocumentIdentification(node.getText(), separator);
	}

    public void setThisDocumentIdentifier(DocumentIdentification documentIdentification, String xPath) {
		if (!isSchemaBasedServiceContent(document))
			throw new IllegalStateException("Not a schema based service content.");

		String path = StringUtil.isNullEmptyOrBlank(xPath) ? GetDocumentIdentifierXpath() : xPath;
		Node node = path == null ? null : document.selectSingleNode(path);
		// A missing node means nothing is written, and no error is raised.
		if (node != null) {
			node.setText(documentIdentification.toString());
		}
    }

	private String GetDocumentIdentifierXpath(){
		Element documentHeader = getDocumentHeaderElement();
		if (documentHeader == null) {
			logger.warn("RNIF Service Content Document does not contain sshd:DocumentHeader Element");
			return null;
		}
		String namespacePrefix = documentHeader.getNamespacePrefix();
		return "/*/" + namespacePrefix + ":DocumentHeader/" + namespacePrefix +
				":DocumentInformation/" + namespacePrefix +
				":DocumentIdentification/" + namespacePrefix +
				":Identifier";
	}

	/**
	 * Return true if the <i>Service Content Document</i> is a schema based service content document.
	 * <p>
	 * Throws an IllegalArgumentException if the document is not initialized.
	 * </p><p>
	 * This assumes that if the document is not based on DTD, it is based on schema.
	 * </p>
	 * @param document The schema based service content dom4j document
	 * @return true if the root element of the document has a namespace
	 */
	public static boolean isSchemaBasedServiceContent(Document document) {
		if (document == null)
			throw new IllegalArgumentException("document must be initialized.");

		// Only the presence of a namespace on the root element decides the type.
		return !Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace());
	}

	private Element getDocumentHeaderElement() {
		// Namespace URIs are matched by prefix, so any version suffix after the trailing colon is
		// accepted.
		return getElement(document.getRootElement(), "urn:rosettanet:specification:system:StandardDocumentHeader:xsd:schema:", "DocumentHeader");
	}

	private Element getReceiverElement(Element documentHeader) {
		return getElement(documentHeader, "urn:rosettanet:specification:system:StandardDocumentHeader:xsd:schema:", "Receiver");
	}

	private Element getSenderElement(Element documentHeader) {
		return getElement(documentHeader, "urn:rosettanet:specification:system:StandardDocumentHeader:xsd:schema:", "Sender");
	}

	private Element getPartnerIdentificationElement(Element senderElement) {
		return getElement(senderElement, "urn:rosettanet:specification:universal:PartnerIdentification:xsd:schema:", "PartnerIdentification");
	}

	private Element getRoutingId(Element partnerIdentificationElement) {
		// "*" takes the first child in the DataType namespace whatever its local name.
		return getElement(partnerIdentificationElement, "urn:rosettanet:specification:universal:DataType:xsd:schema:", "*");
	}

	/**
	 * Searches direct children only, in document order, and returns the first match or null.
	 */
	private Element getElement(Element parentElement, String namespaceUri, String elementName) {
		Iterator iterator = parentElement.elementIterator();
		while (iterator.hasNext()) {
			Element element = (Element)iterator.next();
			if (element.getNamespaceURI().startsWith(namespaceUri)
					&& (elementName.equals("*") || element.getName().equals(elementName)))
				return element;
		}
		return null;
	}
}
