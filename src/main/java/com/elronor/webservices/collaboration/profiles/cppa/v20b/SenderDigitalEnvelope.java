package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the SenderDigitalEnvelope element of the CPP/CPA v2.0b
 * specification. It is used to define the protocol to be used for
 * confidentiality of messages originating from the sending party.
 */
public class SenderDigitalEnvelope extends AbstractDigitalEnvelope {
	private String encryptionSecurityDetailsRef;

	/**
	 * Default constructor.
	 */
	public SenderDigitalEnvelope() {
	}

	/**
	 * This constructor accepts a DOM Element, verifies that it is a
	 * SenderDigitalEnvelope element, and parses it populating it's internal
	 * data structures.
	 *
	 * @param security a DOM element that should be a valid
	 *            SenderDigitalEnvelope element.
	 * @throws CPPAParserException if the string does not contain a valid
	 *             SenderDigitalEnvelope element or if any parsing errors
	 *             occur.
	 */
	public SenderDigitalEnvelope(Element security) throws CPPAParserException {
		super(security);
		parseEncryptionSecurityDetailsRef(security);
	}

	/**
	 * This returns the Id that can be used to refer to the SecurityDetails
	 * element that specifies the trustanchors and/or a policy for encrypting
	 * messages from this sending party.
	 *
	 * @return the SecurityDetails ID.
	 */
	public String getEncryptionSecurityDetailsRef() {
		return encryptionSecurityDetailsRef;
	}

	/**
	 * This sets the Id that can be used to refer to the SecurityDetails
	 * element that specifies the trustanchors and/or a policy for encrypting
	 * messages from this sending party.
	 *
	 * @param encryptionSecurityDetailsRef the SecurityDetails ID.
	 */
	public void setEncryptionSecurityDetailsRef(String encryptionSecurityDetailsRef) {
		this.encryptionSecurityDetailsRef = encryptionSecurityDetailsRef;
	}

	private void parseEncryptionSecurityDetailsRef(Element security) throws CPPAParserException {
		Element secRef = XMLUtil.getFirstChildElementNS(security, "EncryptionSecurityDetailsRef",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
		// The reference element is optional and leaves the field null when absent. Once it is
		// present, its securityId must be non-blank. The value names the securityId of a
		// SecurityDetails element.
		if (secRef != null) {
			// The attribute is looked up in the CPPA namespace only; one without a namespace reads
			// as missing and is rejected.
			encryptionSecurityDetailsRef = secRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "securityId");
			if (StringUtil.isNullEmptyOrBlank(encryptionSecurityDetailsRef)) {
				throw new CPPAParserException("securityId attribute is not present or is empty");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isCorrectType(Element element) {
		return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
				&& "SenderDigitalEnvelope".equals(element.getLocalName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException {
		// All checks run before createElement, so a failing check builds nothing. The protocol and
		// at least one encryption algorithm are required.
		if (StringUtil.isNullEmptyOrBlank(this.getProtocol())) {
			throw new CPPAException("DigitalEnvelopeProtocol element value cannot be " + getProtocol());
		}

		if (this.getEncryptionAlgorithms().size() == 0) {
			throw new CPPAException(
					"SenderDigitalEnvelope element must have at least one EncryptionAlgorithm element");
		}

		Element digitalEnvelope = createElement(owningDocument);

		// Children are written in this order: protocol, algorithms, then the optional reference.
		appendDigitalEnvelopeProtocol(digitalEnvelope);
		appendEncryptionAlgorithms(digitalEnvelope, owningDocument);
		appendEncryptionSecurityDetailsRef(digitalEnvelope);

		return digitalEnvelope;
	}

	private void appendEncryptionSecurityDetailsRef(Element digitalEnvelope) {
		// A null or blank reference writes no EncryptionSecurityDetailsRef element, so it reads
		// back as null.
		if (!StringUtil.isNullEmptyOrBlank(encryptionSecurityDetailsRef)) {
			NodeName secDetailsName = new NodeName("EncryptionSecurityDetailsRef", CPPAConstants.CPPA_NAMESPACE);
			Element secDetails = digitalEnvelope.getOwnerDocument().createElementNS(secDetailsName.getURI(),
					secDetailsName.getQualifiedName());
			NodeName secIdName = new NodeName("securityId", CPPAConstants.CPPA_NAMESPACE);
			secDetails.setAttributeNS(secIdName.getURI(), secIdName.getQualifiedName(), encryptionSecurityDetailsRef);
			digitalEnvelope.appendChild(secDetails);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("SenderDigitalEnvelope", CPPAConstants.CPPA_NAMESPACE);
	}

}
