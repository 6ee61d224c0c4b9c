package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigConstants;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.XSignatureException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a CPPA Certificate: a required certId attribute and a required xmldsig KeyInfo child. Both
 * are checked when parsing and again in populateElement, so an instance built with the no-arg
 * constructor needs both set before it is written.
 */
public class Certificate extends AbstractCpaElement {

	// ************************************** MEMBERS **************************************

	private String certId;
	private KeyInfo keyInfo;

	// ************************************ CONSTRUCTORS ***********************************

	public Certificate() {
	}

	/**
	 * The base class takes the element first, then certId and KeyInfo are read; if either is
	 * missing, CPPAParserException is thrown and no object is returned.
	 */
	public Certificate(Element element) throws CPPAParserException {
		super(element);
		parseCertificate(element);
	}

	// ************************************ PUBLIC METHODS *********************************

	public String getCertId() {
		return certId;
	}

	public void setCertId(String value) {
		certId = value;
	}

	public KeyInfo getKeyInfo() {
		return keyInfo;
	}

	public void setKeyInfo(KeyInfo newKeyInfo) {
		this.keyInfo = newKeyInfo;
	}

	// *********************************** PRIVATE/PROTECTED METHODS *******************************

	//Parse certificate element
	private void parseCertificate(Element element) throws CPPAParserException {

		//Parse certificate id
		parseId(element);

		//Parse keyInfo
		parseKeyInfo(element);
	}

	//Parse id
	private void parseId(Element element) throws CPPAParserException {

		//Get attribute certId
		certId = element.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "certId");

		//Make sure certId is not empty
		if (StringUtil.isNullEmptyOrBlank(certId)) {
			// getAttributeNS returns an empty string for an absent attribute, so this one blank
			// check rejects a missing certId as well as an empty or whitespace-only one.
			throw new CPPAParserException("certId attribute is not present or is empty");
		}
	}

	//Parse KeyInfo
	private void parseKeyInfo(Element element) throws CPPAParserException {

		//Try to get KeyInfo element
		Element keyInfoElement = XMLUtil.getFirstChildElementNS(element,
				"KeyInfo",
				XmldsigConstants.XMLDSIG_NAMESPACE.getURI());

		//Make sure keyInfo not null
		if (keyInfoElement == null) {
			throw new CPPAParserException("KeyInfo element is missing");
		}

		//Create new KeyInfo object
		try {
			keyInfo = new KeyInfo(keyInfoElement);
		}
		catch (XSignatureException e) {
			// The XSignatureException is wrapped with its cause, so callers only handle
			// CPPAParserException.
			throw new CPPAParserException("parseKeyInfo caught XSignatureException", e);
		}
	}

	//Check if the specified element can be parsed by this class
	protected boolean isCorrectType(Element element) {

		//Make sure element is not null
		if (element != null) {
			// getLocalName is null for nodes created without namespace support, so such elements
			// never match.
			return ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
					&& "Certificate".equals(element.getLocalName()));
		}

		return false;
	}

	//Populate the Certificate element with attributes/data
	protected Element populateElement(Document owningDocument) throws CPPAException {

		// Make sure certId not empty
		if (StringUtil.isNullEmptyOrBlank(certId)) {
			throw new CPPAException("certId attribute cannot be " + certId);
		}

		// Make sure we have a keyInfo
		if (keyInfo == null) {
			throw new CPPAException("KeyInfo element cannot be null");
		}

		// Create a certificate element
		Element newElement = createElement(owningDocument);

		// Set the certId attribute
		NodeName nodeName = new NodeName("certId", CPPAConstants.CPPA_NAMESPACE);
		newElement.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
								     nodeName.getQualifiedName(),
									 certId);

		// Add the keyInfo element as a child of the certificate element
		Element keyInfoElement = keyInfo.getKeyInfoElement(owningDocument);
		// Declares the xmldsig URI as the default namespace on the KeyInfo element, so the subtree
		// carries its own binding when it is serialized under the Certificate element.
		keyInfoElement.setAttributeNS("http://www.w3.org/2000/xmlns/", 
				 				      "xmlns", 
									  XmldsigConstants.XMLDSIG_NAMESPACE.getURI());
		newElement.appendChild(keyInfoElement);

		return newElement;
	}

	protected NodeName getNodeName() {
		return new NodeName("Certificate", CPPAConstants.CPPA_NAMESPACE);
	}
}
