package com.elronor.rosettanet.standards;

import com.dalrolia.util.StringUtil;
import com.elronor.rosettanet.xml.SimpleXPath;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads the DTD-based Service Content Document by fixed paths taken relative to the root element.
 * Every getter returns null when its element is absent.
 */
public class DtdBasedServiceContentParser implements ServiceContentParser {
	/**
	 * The logger used by this class
	 */
	private static final Logger logger = Logger
			.getLogger(DtdBasedServiceContentParser.class.getName());

	private Document document;

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the dom4j document representation of the underlying RNIF XML
	 */
	public DtdBasedServiceContentParser(Document document) {
		// Every lookup reads the root element, so a document is required from the start.
		if (document == null)
			throw new IllegalArgumentException("Document cannot be null");
		this.document = document;
	}

	public String getToRoutingId() {
		return parseElement("toRole/PartnerRoleDescription/PartnerDescription/BusinessDescription/GlobalBusinessIdentifier");
	}

	/**
	 * The caller's path is also evaluated relative to the root element, not the document.
	 */
	public String getToRoutingId(String xpath) {
		return parseElement(xpath);
	}

	public String getFromRoutingId(String xpath) {
		return parseElement(xpath);
	}

	public String getFromRoutingId() {
		return parseElement("fromRole/PartnerRoleDescription/PartnerDescription/BusinessDescription/GlobalBusinessIdentifier");
	}

	public String getToRole() {
		return parseElement("toRole/PartnerRoleDescription/GlobalPartnerRoleClassificationCode");
	}

	public String getFromRole() {
		return parseElement("fromRole/PartnerRoleDescription/GlobalPartnerRoleClassificationCode");
	}

	public String getToSupplyChainCode() {
		return parseElement("toRole/PartnerRoleDescription/PartnerDescription/BusinessDescription/GlobalSupplyChainCode");
	}

	public String getFromSupplyChainCode() {
		return parseElement("fromRole/PartnerRoleDescription/PartnerDescription/BusinessDescription/GlobalSupplyChainCode");
	}

	public String getToClassificationCode() {
		return parseElement("toRole/PartnerRoleDescription/PartnerDescription/GlobalPartnerClassificationCode");
	}

	public String getFromClassificationCode() {
		return parseElement("fromRole/PartnerRoleDescription/PartnerDescription/GlobalPartnerClassificationCode");
	}

	public String getGlobalDocumentFunctionCode() {
		return parseElement("GlobalDocumentFunctionCode");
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
		// A blank xPath selects the default location. If that element is missing, the id is null
		// and the result is a DocumentIdentification with no fields set, not null.
		return new DocumentIdentification(parseElement(StringUtil.isNullEmptyOrBlank(xPath)
				? "thisDocumentIdentifier/ProprietaryDocumentIdentifier" : xPath), separator);
	}

    public void setThisDocumentIdentifier(DocumentIdentification documentIdentification, String xPath) {
        Element element = getElement(StringUtil.isNullEmptyOrBlank(xPath)
                ? "thisDocumentIdentifier/ProprietaryDocumentIdentifier" : xPath);
        // A missing element means nothing is written, and no error is raised.
        if (element != null) {
            element.setText(documentIdentification.toString());
        }
    }

    /**
	 * Helper to parses an element from the service content by simple xpaths
	 * 
	 * @param xPath
	 *            the xpath to where the element is in the service content
	 * @return the value of the element
	 */
	private String parseElement(String xPath) {
		Element element = getElement(xPath);
		String elementValue = null;

		if (element != null) {
			elementValue = element.getText();
		}
		logger.debug("Parsed " + xPath + " from service content. Value was " + elementValue);
		return elementValue;
	}

	private Element getElement(String xPath) {
		List elements = new SimpleXPath(xPath).selectNodes(document.getRootElement());
		// Only the first match is used when the path selects several elements.
		return elements != null && !elements.isEmpty() ? (Element)elements.get(0) : null;
	}
}
