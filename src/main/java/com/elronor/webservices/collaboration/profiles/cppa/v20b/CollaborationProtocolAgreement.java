package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.StatusValueType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Signature;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigConstants;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CPA. cpaId and Status are required only when parsing as an actual CPA, but Start and End are
 * required in both modes.
 */
public class CollaborationProtocolAgreement extends AbstractCollaborationProtocol {

	// ************************************* CONSTRUCTORS **********************************

	public CollaborationProtocolAgreement() {
		super();
	}

	/**
	 * This constructor parses in template mode, so a missing cpaid or Status does not fail
	 * parsing.
	 */
	public CollaborationProtocolAgreement(Element element) throws CPPAParserException {
		this(element, true);
	}

	public CollaborationProtocolAgreement(Element element, boolean parseAsTemplate)
		throws CPPAParserException {

		super(element, parseAsTemplate);
		// Runs after the base constructor, so parseAsTemplate is already set when the checks below
		// read it.
		parseCPA(element);
	}

	// ************************************* MEMBERS ***************************************
	private String cpaId;
	private StatusValueType status;
	private Date start;
	private Date end;
	private ConversationConstraints convConstraints;

	// ************************************ PUBLIC METHODS *********************************

	public String getCpaId() {
		return cpaId;
	}

	public void setCpaId(String value) {
		cpaId = value;
	}

	public StatusValueType getStatus() {
		return status;
	}

	public void setStatus(StatusValueType status) {
		this.status = status;
	}

	public Date getStart() {
		return (Date)start.clone();
	}

	public void setStart(Date start) {
		this.start = (Date)start.clone();
	}

	public Date getEnd() {
		return (Date)end.clone();
	}

	public void setEnd(Date end) {
		this.end = (Date)end.clone();
	}

	public ConversationConstraints getConversationConstraints() {
		return convConstraints;
	}

	public void setConversationConstraints(ConversationConstraints c) {
		convConstraints = c;
	}

	// ******************* PRIVATE/PROTECTED METHODS *********************************************

	// Parse actual CPA - this is default case
	protected void parseCPA(Element element) throws CPPAParserException {

		// Parse attributes and elements
		parseCPAId(element);
		parseStatus(element);
		parseStart(element);
		parseEnd(element);
		parseConversationConstraints(element);
	}

	//Parse cpaId attribute
	private void parseCPAId(Element element) throws CPPAParserException {

		//Get the cpaId attribute
		cpaId = element.getAttributeNS(
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
			"cpaid");

		// cpaId is required, but only enforce when it is an actual CPA
		if (!parseAsTemplate && StringUtil.isNullEmptyOrBlank(cpaId)) {
			throw new CPPAParserException("cpaId is empty");
		}
	}

	//Parse Status element
	private void parseStatus(Element element) throws CPPAParserException {

		//Try to get Status element
		Element statusElement = XMLUtil.getFirstChildElementNS(element,
				"Status",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		// Status is required, but only enforce when it is an actual CPA
		if (!parseAsTemplate && statusElement == null) {
			throw new CPPAParserException("Status element is missing");
		}

		//Try to get Status attribute value
		String value = null;
		if (statusElement != null) {
			value = statusElement.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "value");
		}

		// Status is required, but only enforce when it is an actual CPA
		if (!parseAsTemplate && StringUtil.isNullEmptyOrBlank(value)) {
			throw new CPPAParserException("Status is empty");
		}

		status = StatusValueType.getStatusValueType(value);
	}

	//Parse Start element
	private void parseStart(Element element) throws CPPAParserException {

		//Try to get Start element
		Element startElement = XMLUtil.getFirstChildElementNS(element,
				"Start",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		//Start is required
		if (startElement == null) {
			throw new CPPAParserException("Start element is missing");
		}

		//Try to get Start value
		String value = XMLUtil.getChildCharacterData(startElement);

		if (StringUtil.isNullEmptyOrBlank(value)) {
			throw new CPPAParserException("Start is empty");
		}

		try {
			// The parsed text becomes a Date; a value that cannot be parsed is reported together
			// with the offending text, but without the ParseException cause.
			start = MessageUtil.getFormattedTimestamp(value);
		}
		catch (ParseException e) {
			throw new CPPAParserException("parseStart could not parse the following dateTime value: " +
										  value);
		}
	}

	//Parse End element
	private void parseEnd(Element element) throws CPPAParserException {

		//Try to get End element
		Element endElement = XMLUtil.getFirstChildElementNS(element,
				"End",
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		//End is required
		if (endElement == null) {
			throw new CPPAParserException("End element is missing");
		}

		//Try to get End value
		String value = XMLUtil.getChildCharacterData(endElement);

		if (StringUtil.isNullEmptyOrBlank(value)) {
			throw new CPPAParserException("End is empty");
		}

		try {
			end = MessageUtil.getFormattedTimestamp(value);
		}
		catch (ParseException e) {
			throw new CPPAParserException("parseEnd could not parse the following dateTime value: " +
										  value);
		}
	}

	// Parse ConversationConstraints element if present
	private void parseConversationConstraints(Element element) throws CPPAParserException {

		// Try to get the element
		Element conversationConstraintsElement = XMLUtil.getFirstChildElementNS(
			element,
			"ConversationConstraints",
			"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		//Now try to parse the element if it's present
		if (conversationConstraintsElement != null) {
			// ConversationConstraints is optional; when absent, convConstraints stays null and
			// populateElement skips it.
			convConstraints = new ConversationConstraints(conversationConstraintsElement);
		}
	}

	// Specify which element we handle
	protected boolean isCorrectType(Element element) {
		if (element != null) {
			return ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
				"CollaborationProtocolAgreement".equals(element.getLocalName()));
		}

		return false;
	}

	//Populate the CPA element with attributes/data
	protected Element populateElement(Document owningDocument) throws CPPAException {

		// Make sure attributes are not empty
		validateAttributes();

		// Make sure elements are present
		validateElements();

		// Validation has already run, so a missing required value throws before anything is added
		// to owningDocument. The element is then appended as the document root, which DOM rejects
		// if owningDocument already has a document element.
		Element cpa = createElement(owningDocument);

		// Set namespaces
		setNamespaceDeclarations();

		// Add root CollaborationProtocolAgreement to owningDocument
		owningDocument.appendChild(cpa);

		//Actually set the attributes
		NodeName nodeName = new NodeName("version", CPPAConstants.CPPA_NAMESPACE);
		// version and cpaid were checked to be non-blank by validateAttributes above.
		cpa.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
								 nodeName.getQualifiedName(),
								 this.getVersion());

		nodeName = new NodeName("cpaid", CPPAConstants.CPPA_NAMESPACE);
		cpa.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
									 nodeName.getQualifiedName(),
									 cpaId);

		// Add required Status, Start, and End elements
		cpa.appendChild(createStatusElement());
		// The appends below fix the child order in the output: Status, Start, End, optional
		// ConversationConstraints, PartyInfo, SimplePart, Packaging, then comments. Reordering
		// them changes the document.
		cpa.appendChild(createStartElement());
		cpa.appendChild(createEndElement());

		// Add ConversationConstraints if available
		if (convConstraints != null) {
			Element ccElement = convConstraints.populateElement(owningDocument);
			cpa.appendChild(ccElement);
		}

		//Append the PartyInfo, SimplePart, and Packaging child nodes as needed
		appendPartyInfos(cpa, owningDocument);
		appendSimpleParts(cpa, owningDocument);
		appendPackagings(cpa, owningDocument);

		// Handle optional comments
		appendComments(cpa, owningDocument);

		return cpa;
	}

	// Adds namespace declarations to element being created.
	private void setNamespaceDeclarations() throws CPPAException {

		// Add tns declaration
		addNamespaceDeclaration("tns", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

		// Add additional namespace declarations which aren't already defined for the root elem
		addNamespaceDeclaration(
			CPPAConstants.XLINK_NAMESPACE.getPrefix(),
			CPPAConstants.XLINK_NAMESPACE.getURI());

		addNamespaceDeclaration(
			CPPAConstants.XSI_NAMESPACE.getPrefix(),
			CPPAConstants.XSI_NAMESPACE.getURI());

		addNamespaceDeclaration(
			XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX.getPrefix(),
			XmldsigConstants.XMLDSIG_NAMESPACE.getURI());


		//Set schema location
		NodeName nodeName = new NodeName("schemaLocation", CPPAConstants.XSI_NAMESPACE);
		// xsi:schemaLocation holds space-separated pairs of namespace URI and schema location.
		// Here a single pair is given, with the same URI for both.
		String value = "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd "
					   + "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd";


		addAttribute(nodeName, value);
	}

	// Make sure required attributes are not empty
	private void validateAttributes() throws CPPAException {

		// cpaId required
		if (StringUtil.isNullEmptyOrBlank(cpaId)) {
			// The message includes the rejected value, e.g. "cpaId attribute value cannot be
			// null".
			throw new CPPAException("cpaId attribute value cannot be " + cpaId);
		}

		// version required
		if (StringUtil.isNullEmptyOrBlank(this.getVersion())) {
			throw new CPPAException("version attribute value cannot be " + this.getVersion());
		}
	}

	// Make sure required elements/collections have data
	private void validateElements() throws CPPAException {

		// Status required
		if (status == null) {
			// These checks run on write in both parse modes, so a CPA parsed as a template still
			// needs Status, Start and End before it can be populated.
			throw new CPPAException("Status element cannot be null");
		}

		// Start required
		if (start == null) {
			throw new CPPAException("Start element cannot be null");
		}

		// End required
		if (end == null) {
			throw new CPPAException("End element cannot be null");
		}

		// At least 2 PartyInfos required
		if (getPartyInfos().size() < 2) {
			throw new CPPAException("At least two PartyInfo elements must be present in a "
									+ "CollaborationProtocolAgreement");
		}

		// At least 1 SimplePart required
		if (getSimpleParts().size() == 0) {
			throw new CPPAException("At least one SimplePart element must be present in a "
									+ "CollaborationProtocolAgreement");
		}

		// At least 1 Packaging required
		if (getPackagings().size() == 0) {
			throw new CPPAException("At least one Packaging element must be present in a "
									+ "CollaborationProtocolAgreement");
		}
	}

	//Create the Status element
	private Element createStatusElement() {

		NodeName qualifiedName = new NodeName("Status",
											 CPPAConstants.CPPA_NAMESPACE);

		NodeName value = new NodeName("value",
									 CPPAConstants.CPPA_NAMESPACE);

		Element newElement = getElement().getOwnerDocument().createElementNS(
			qualifiedName.getURI(), qualifiedName.getQualifiedName());
		// status must be non-null here; populateElement guarantees that through validateElements.
		newElement.setAttributeNS(value.getURI(),
								  value.getQualifiedName(),
								  status.getValue());

		return newElement;
	}

	//Create the Start element
	private Element createStartElement() {

		NodeName qualifiedName = new NodeName("Start",
											 CPPAConstants.CPPA_NAMESPACE);

		Element newElement = getElement().getOwnerDocument().createElementNS(
			qualifiedName.getURI(), qualifiedName.getQualifiedName());
		// Writes start with the same MessageUtil timestamp format that parseStart reads.
		XMLUtil.setText(newElement, MessageUtil.getFormattedTimestamp(start));

		return newElement;
	}

	//Create the End element
	private Element createEndElement() {

		NodeName qualifiedName = new NodeName("End",
											 CPPAConstants.CPPA_NAMESPACE);

		Element newElement = getElement().getOwnerDocument().createElementNS(
			qualifiedName.getURI(), qualifiedName.getQualifiedName());
		XMLUtil.setText(newElement, MessageUtil.getFormattedTimestamp(end));

		return newElement;
	}

	protected NodeName getNodeName() {
		return new NodeName("CollaborationProtocolAgreement", CPPAConstants.CPPA_NAMESPACE);
	}


	/**
	 * Builds a readable summary: CPA ID, status, the first two parties in the order
	 * partyInfos.values() returns them, each party's process specification info, and the signature
	 * count and details.
	 */
	public String getCpaSigningInfo() throws Exception {

		try {
			StringBuffer signingInfo = new StringBuffer();

			signingInfo.append("CPA ID: ").append(cpaId).append("\n");
			// status.getValue() and the party lookups throw NullPointerException on an unset CPA;
			// the catch below turns that into an Exception with the message "CPA not properly
			// initialized."
			signingInfo.append("Status: ").append(status.getValue()).append("\n");

			//Get the 1st party
			PartyInfo partyInfo1 = (PartyInfo)partyInfos.values().toArray()[0];

			//Get the 2nd party
			PartyInfo partyInfo2 = (PartyInfo)partyInfos.values().toArray()[1];

			signingInfo.append("1. Party name: ").append(partyInfo1.getPartyName()).append("\n");
			signingInfo.append("2. Party name: ").append(partyInfo2.getPartyName()).append("\n");

			signingInfo.append(getCollaborationRoleSingingInfo(partyInfo1));

			signingInfo.append(getCollaborationRoleSingingInfo(partyInfo2)).append("\n");

			Collection signatures = getSignatures();

			if (signatures.size() > 0) {
				signingInfo.append("This CPA is digitally signed by ");

				// One signature reads "1 party."; any other count reads, e.g., "3 parties."
				if (signatures.size() == 1) {
					signingInfo.append(signatures.size()).append(" party.").append("\n");
				} else {
					signingInfo.append(signatures.size()).append(" parties.").append("\n");
				}

				//Print information about each signature
				Iterator iter = signatures.iterator();

				while (iter.hasNext()) {
					Signature signature = (Signature)iter.next();

					signingInfo.append(signature.getSignatureInformation());
				}
			}
			else {
				// With no signatures, only this line follows the party info.
				signingInfo.append("\nThis CPA currently has no signatures");
			}

			return signingInfo.toString();
		}
		catch (NullPointerException e) {
			throw new Exception ("CPA not properly initialized. ", e);
		}
	}


	/**
	 * Returns a string representation of the signing information for the specified party
	 * @param partyInfo the party for which to obtain the collab role signing info
	 * @return the signing information for the specified party
	 */
	private String getCollaborationRoleSingingInfo (PartyInfo partyInfo)
		throws XMLSignatureException, IOException, ParserConfigurationException, CPPAException {

		// Collects, for each CollaborationRole of the party, the signing info of its process
		// specification, in iteration order.
		StringBuffer singingInfo = new StringBuffer();

		singingInfo.append("\nShowing ProcessSpecifications of party ")
				   .append(partyInfo.getPartyName())
				   .append("\n");

		//Get the party's CollaborationRoles
		Iterator iter = partyInfo.getCollaborationRoles().iterator();

		//Loop through each CollaborationRole
		while (iter.hasNext()) {
			CollaborationRole collaborationRole = (CollaborationRole)iter.next();

			singingInfo.append(collaborationRole.getProcessSpecification().getSingingInfo());
		}

		return singingInfo.toString();
	}
}
