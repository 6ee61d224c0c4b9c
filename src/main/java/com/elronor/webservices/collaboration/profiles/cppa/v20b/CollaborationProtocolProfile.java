package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CPP is only read from an existing document, never built field by field. cppId is always
 * required, unlike the template relaxation a CPA gets.
 */
public class CollaborationProtocolProfile extends AbstractCollaborationProtocol {

	private static final Logger logger =
		Logger.getLogger(CollaborationProtocolProfile.class.getName());

	// ************************************* CONSTRUCTORS **********************************

	public CollaborationProtocolProfile() throws CPPAException {
	}

	public CollaborationProtocolProfile(Element element) throws CPPAParserException {
		super(element);
		// The base class handles the rest of the element; only the cppid attribute is read here.
		parseCPPId(element);
	}

	// ************************************* MEMBERS ***************************************

	private String cppId;

	// ************************************ PUBLIC METHODS *********************************

	public String getCppId() {
		return cppId;
	}

	public void setCppId(String value) {
		cppId = value;
	}

	// *********************************** PRIVATE/PROTECTED METHODS *******************************

	// Parse cppId attribute
	private void parseCPPId(Element e) throws CPPAParserException {

		// Get cppId attribute
		cppId = e.getAttributeNS(
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
			"cppid");

		// Make sure cppId not empty
		if (StringUtil.isNullEmptyOrBlank(cppId)) {
			// getAttributeNS returns an empty string for an absent attribute, so this also rejects
			// a missing cppid.
			throw new CPPAParserException("cppId is empty");
		}
	}

	// Specify which element we handle
	protected boolean isCorrectType(Element element) {
		if (element != null) {
			// A null local name, from nodes created without namespace support, never matches.
			return ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
				"CollaborationProtocolProfile".equals(element.getLocalName()));
		}

		return false;
	}

	//Populate the CPP element with attributes/data
	protected Element populateElement(Document owningDocument) throws CPPAException {

		//CPPs are only parsed, so return the parsed element as is
		return getElement();
	}

	protected NodeName getNodeName() {
		return new NodeName("CollaborationProtocolProfile", CPPAConstants.CPPA_NAMESPACE);
	}
}
