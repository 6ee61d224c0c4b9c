package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the SenderNonRepudiation element of the CPP/CPA v2.0b
 * specification. It is used to define the protocol to be used by the sending
 * party.
 */
public class SenderNonRepudiation extends AbstractNonRepudiation {
	private String signingCertificateRef;

	/**
	 * Default constructor
	 */
	public SenderNonRepudiation() {
	}

	/**
	 * This constructor accepts a DOM Element, verifies that it is a
	 * SenderNonRepudiation element, and parses it populating it's internal
	 * data structures.
	 *
	 * @param nonRepudiation a DOM element that should be a valid
	 *            SenderNonRepudiation element.
	 * @throws CPPAParserException if the string does not contain a valid
	 *             SenderNonRepudiation element or if any parsing errors occur.
	 */
	public SenderNonRepudiation(Element nonRepudiation) throws CPPAParserException {
		super(nonRepudiation);
		parseSenderNonRepudiation(nonRepudiation);
	}

	/**
	 * This gets the Id that can be used to refer to the certificate that will
	 * be used for signing messages.
	 *
	 * @return the Id used to reference the certificate.
	 */
	public String getSigningCertificateRef() {
		return signingCertificateRef;
	}

	/**
	 * This set the Id that can be used to refer to the certificate that will
	 * be used for signing messages.
	 *
	 * @param signingCertificateRef the Id used to reference the certificate.
	 */
	public void setSigningCertificateRef(String signingCertificateRef) {
		this.signingCertificateRef = signingCertificateRef;
	}

	private void parseSenderNonRepudiation(Element nonRepudiation) throws CPPAParserException {
		parseSigningCertificateRef(nonRepudiation);
	}

	private void parseSigningCertificateRef(Element nonRepudiation) throws CPPAParserException {
		Element certRef = XMLUtil.getFirstChildElementNS(nonRepudiation, "SigningCertificateRef",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
		if (certRef == null) {
			// SigningCertificateRef is required here, unlike the optional encryption reference on
			// SenderDigitalEnvelope. A missing element, or a missing or blank certId, rejects the
			// input.
			throw new CPPAParserException("SigningCertificateRef element is missing");
		}

		// The attribute is looked up in the CPPA namespace only; one without a namespace reads as
		// missing.
		signingCertificateRef = certRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "certId");
		if (StringUtil.isNullEmptyOrBlank(signingCertificateRef)) {
			throw new CPPAParserException("certId attribute is not present or is empty");
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isCorrectType(Element element) {
		return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
				&& "SenderNonRepudiation".equals(element.getLocalName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException {
		// Every required value is checked before createElement, so a failure builds nothing. Each
		// message includes the offending value, which is null or blank.
		if (StringUtil.isNullEmptyOrBlank(this.getProtocol())) {
			throw new CPPAException("NonRepudiationProtocol element value cannot be " + getProtocol());
		}

		if (StringUtil.isNullEmptyOrBlank(this.getHashFunction())) {
			throw new CPPAException("HashFunction element value cannot be " + getHashFunction());
		}

		if (this.getSignatureAlgorithms().size() == 0) {
			throw new CPPAException(
					"SenderNonRepudiation element must have at least one SignatureAlgorithm element");
		}

		if (StringUtil.isNullEmptyOrBlank(this.signingCertificateRef)) {
			throw new CPPAException("SigningCertificateRef element value cannot be " + signingCertificateRef);
		}

		Element nonRepudiation = createElement(owningDocument);

		// Children are written in this order: protocol, hash function, signature algorithms, then
		// the signing certificate reference.
		appendNonRepudiationProtocol(nonRepudiation);
		appendHashFunction(nonRepudiation);
		appendSignatureAlgorithms(nonRepudiation, owningDocument);
		appendSigningCertRef(nonRepudiation);

		return nonRepudiation;
	}

	private void appendSigningCertRef(Element nonRepudiation) {
		NodeName certRefName = new NodeName("SigningCertificateRef", CPPAConstants.CPPA_NAMESPACE);
		Element certRef = nonRepudiation.getOwnerDocument().createElementNS(certRefName.getURI(),
				certRefName.getQualifiedName());
		NodeName certIdName = new NodeName("certId", CPPAConstants.CPPA_NAMESPACE);
		// certId cannot be blank here, because populateElement checks it before this runs.
		certRef.setAttributeNS(certIdName.getURI(), certIdName.getQualifiedName(), this.signingCertificateRef);
		nonRepudiation.appendChild(certRef);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("SenderNonRepudiation", CPPAConstants.CPPA_NAMESPACE);
	}

}
