package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the SecurityDetails element of the CPP/CPA v2.0b
 * specification. It is used to specify the TrustAnchors and Security
 * Policies that are to be used for encryption, signature verification, and
 * signature creation.
 */
public class SecurityDetails extends AbstractCpaElement {
	private String securityId;
	/**
	 * Holds certId strings in insertion order, which is also the order they are written.
	 */
	private List trustAnchors = new LinkedList();
	private String securityPolicy;

	/**
	 * Default constructor
	 */
	public SecurityDetails() {
	}

	/**
	 * This constructor accepts a DOM Element, verifies that it is a
	 * SecurityDetails element, and parses it populating it's internal data
	 * structures.
	 *
	 * @param securityDetails a DOM element that should be a valid
	 *            SecurityDetails element.
	 * @throws CPPAParserException if the string does not contain a valid
	 *             SecurityDetails element or any parsing errors occur.
	 */
	public SecurityDetails(Element securityDetails) throws CPPAParserException {
		super(securityDetails);
		parseSecurityDetails(securityDetails);
	}

	/**
	 * This returns the identifier used to refer to this set of sending
	 * security details from other sections of the CPP/CPA document.
	 *
	 * @return the string that can be used to refer from other locations in the
	 *         document.
	 */
	public String getSecurityId() {
		return securityId;
	}

	/**
	 * This sets the value of the identifier used to refer to this set of
	 * sending security details from other locations in the CPP/CPA document.
	 *
	 * @param securityId the new string used to refer from other locations and
	 *            documents.
	 */
	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	/**
	 * This returns the list of the trust anchors to use when decrypting or
	 * verifying messages.
	 *
	 * @return an unmodifiable collection of the trust anchors. These are a
	 *         collection of String objects.
	 */
	public Collection getTrustAnchorCertificateRefs() {
		// A read-only view: later adds and removes show through it, but callers cannot change the
		// list with it.
		return Collections.unmodifiableCollection(trustAnchors);
	}

	/**
	 * This adds a new trust anchor to the trust anchors list if it is not
	 * already included in the list of trust anchors.
	 *
	 * @param certId the string containing the certificate id that will be used
	 *            as a trust anchor.
	 */
	public void addTrustAnchorCertificateRef(String certId) {
		if (!trustAnchors.contains(certId)) {
			trustAnchors.add(certId);
		}
	}

	/**
	 * This adds a new trust anchor to the trust anchors list if it is not
	 * already included in the list of trust anchors and it adds it to the
	 * specified index. If the certificate was previously in the list, it will
	 * be moved to the new index.
	 *
	 * @param certId the string containing the certificate id that will be used
	 *            as a trust anchor.
	 * @param index the position at which to insert the trust anchor.
	 */
	public void addTrustAnchorCertificateRef(String certId, int index) {
		// An existing entry is removed first, so index counts positions in the shortened list.
		// With [a, b, c], adding a at 2 gives [b, c, a]. If the index is out of range, the
		// exception comes after that removal, leaving certId out of the list.
		if (trustAnchors.contains(certId)) {
			trustAnchors.remove(certId);
		}

		// index may equal size, which appends at the end.
		if (index >= 0 && index <= trustAnchors.size()) {
			trustAnchors.add(index, certId);
		} else {
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + trustAnchors.size());
		}
	}

	/**
	 * This removes the trust anchor reference at the specified index.
	 *
	 * @param index the position of the trust anchor to remove.
	 * @return the removed certificate id.
	 */
	public String removeTrustAnchorCertificateRef(int index) {
		// Valid indexes run from 0 to size - 1.
		if (index >= 0 && index < trustAnchors.size()) {
			return (String)trustAnchors.remove(index);
		}

		throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + trustAnchors.size());
	}

	/**
	 * This returns the trust anchor reference at the specified index.
	 *
	 * @param index the position of the trust anchor.
	 * @return the certificate id at that position.
	 */
	public String getTrustAnchorCertificateRef(int index) {
		if (index >= 0 && index < trustAnchors.size()) {
			return (String)trustAnchors.get(index);
		}

		throw new IllegalArgumentException("Invalid index " + index + " size of Collection = " + trustAnchors.size());
	}

	/**
	 * This removes the trust anchor from the list of trust anchors.
	 *
	 * @param certId the certificate id to remove from the list.
	 * @return true if the remove was successful or false if the certificate
	 *         was not in the list of trust anchors.
	 */
	public boolean removeTrustAnchorCertificateRef(String certId) {
		return trustAnchors.remove(certId);
	}

	/**
	 * This removes all trust anchors from the list.
	 *
	 */
	public void removeAllTrustAnchorCertificateRefs() {
		trustAnchors.clear();
	}

	/**
	 * This returns the security policy.
	 *
	 * @return the security policy.
	 */
	public String getSecurityPolicy() {
		return securityPolicy;
	}

	/**
	 * This sets the security policy.
	 *
	 * @param policy the security policy.
	 */
	public void setSecurityPolicy(String policy) {
		this.securityPolicy = policy;
	}

	private void parseSecurityDetails(Element securityDetails) throws CPPAParserException {
		parseSecurityId(securityDetails);
		parseTrustAnchors(securityDetails);
		parseSecurityPolicies(securityDetails);
	}

	private void parseSecurityId(Element securityDetails) throws CPPAParserException {
		// getAttributeNS looks only in the CPPA namespace, so a securityId attribute with no
		// namespace is not found. A missing attribute comes back empty and is rejected like a
		// blank one.
		securityId = securityDetails.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "securityId");
		if (StringUtil.isNullEmptyOrBlank(securityId)) {
			throw new CPPAParserException("securityId attribute is not present or is empty");
		}
	}

	private void parseTrustAnchors(Element securityDetails) {
		Element trustAnchors = XMLUtil.getFirstChildElementNS(securityDetails, "TrustAnchors",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		if (trustAnchors == null) {
			return;
		}

		// getElementsByTagNameNS matches AnchorCertificateRef elements at any depth under
		// TrustAnchors, not only direct children. Entries with a missing or blank certId are
		// skipped.
		NodeList nodeList = trustAnchors.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "AnchorCertificateRef");
		Element certRef = null;
		String certId = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			certRef = (Element)nodeList.item(i);

			certId = certRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "certId");
			if (!StringUtil.isNullEmptyOrBlank(certId)) {
				// Parsed ids are added without the duplicate check that
				// addTrustAnchorCertificateRef applies. Repeated certIds in the input are kept, in
				// document order, and are written back out.
				this.trustAnchors.add(certId);
			}
		}
	}

	private void parseSecurityPolicies(Element securityDetails) {
		// This searches the whole SecurityDetails subtree. Only the first SecurityPolicy found is
		// used and any others are ignored; blank text leaves the policy null.
		NodeList nodeList = securityDetails.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "SecurityPolicy");

		String policy = null;
		if (nodeList.getLength() > 0) {
			policy = XMLUtil.getChildCharacterData(nodeList.item(0));
			if (!StringUtil.isNullEmptyOrBlank(policy)) {
				setSecurityPolicy(policy);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isCorrectType(Element element) {
		return element != null && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
				&& "SecurityDetails".equals(element.getLocalName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException {
		// securityId is required on output too, matching what the parsing constructor demands.
		if (StringUtil.isNullEmptyOrBlank(this.securityId)) {
			throw new CPPAException("securityId attribute value cannot be " + securityId);
		}

		Element secDetails = createElement(owningDocument);

		NodeName secIdName = new NodeName("securityId", CPPAConstants.CPPA_NAMESPACE);
		secDetails.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", secIdName.getQualifiedName(), securityId);

		// With no trust anchors the TrustAnchors element is left out rather than written empty.
		if (this.trustAnchors.size() > 0) {
			appendTrustAnchors(secDetails);
		}

		appendSecurityPolicy(secDetails);

		return secDetails;
	}

	private void appendTrustAnchors(Element secDetails) {
		Iterator it = getTrustAnchorCertificateRefs().iterator();
		String certId = null;

		NodeName taName = new NodeName("TrustAnchors", CPPAConstants.CPPA_NAMESPACE);
		Element trustAnchors = secDetails.getOwnerDocument().createElementNS(taName.getURI(),
				taName.getQualifiedName());

		NodeName anchCertRefName = new NodeName("AnchorCertificateRef", CPPAConstants.CPPA_NAMESPACE);
		NodeName certIdName = new NodeName("certId", CPPAConstants.CPPA_NAMESPACE);
		Element certRef = null;
		while (it.hasNext()) {
			certId = (String)it.next();
			certRef = secDetails.getOwnerDocument().createElementNS(anchCertRefName.getURI(),
					anchCertRefName.getQualifiedName());
			certRef.setAttributeNS(certIdName.getURI(), certIdName.getQualifiedName(), certId);
			trustAnchors.appendChild(certRef);
		}

		secDetails.appendChild(trustAnchors);
	}

	private void appendSecurityPolicy(Element secDetails) {
		// A null or blank policy writes no SecurityPolicy element.
		if (!StringUtil.isNullEmptyOrBlank(securityPolicy)) {
			NodeName secPolicyName = new NodeName("SecurityPolicy", CPPAConstants.CPPA_NAMESPACE);
			Element secPolicy = secDetails.getOwnerDocument().createElementNS(secPolicyName.getURI(),
					secPolicyName.getQualifiedName());
			XMLUtil.setText(secPolicy, securityPolicy);
			secDetails.appendChild(secPolicy);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NodeName getNodeName() {
		return new NodeName("SecurityDetails", CPPAConstants.CPPA_NAMESPACE);
	}

}
