/*
 * Holds the security flags, persistence levels, time limits and retry count of a business
 * transaction in a CPPA document, and turns them into and out of a DOM element. The element
 * constructor reads one attribute per field from the CPPA namespace. A missing or blank attribute
 * leaves the field at its default. Only a duration or retry count that does not parse aborts
 * construction with a CPPAParserException. populateElement writes the fields back as namespaced
 * attributes: the four boolean flags every time, the persistence levels and durations only when
 * non-null, and the retry count only when above zero.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each field can be set without an element: use the no-argument constructor, call the setters,
 * then serialize. Nothing checks that the fields agree with one another.
 */
public class BusinessTransactionCharacteristics extends AbstractCpaElement {
	
	/**
	 * The four boolean flags start as false. populateElement writes them even when the source
	 * element lacked them, so a missing attribute comes back out as "false".
	 */
	private boolean isNonRepudiationRequired;

	private boolean isNonRepudiationReceiptRequired;

	/**
	 * The three persistence level fields stay null until parsed or set, and a null one is left out
	 * of the output element.
	 */
	private PersistenceLevelType isConfidential;
	
	private PersistenceLevelType isAuthenticated;
	
	private PersistenceLevelType isTamperProof;
	
	private boolean isAuthorizationRequired;
	
	private boolean isIntelligibleCheckRequired;

	/**
	 * The three durations are null until parsed or set, and a null one produces no attribute in
	 * the output.
	 */
	private Duration timeToAcknowledgeReceipt;

	private Duration timeToAcknowledgeAcceptance;

	private Duration timeToPerform;

	/**
	 * Starts at 0. Only values above zero are written out, so 0 and any negative count both mean
	 * "no attribute".
	 */
	private int retryCount;
	
	/**
	 * Leaves every field at its default (false, null or 0), so serializing right away gives only
	 * the four boolean attributes.
	 */
	public BusinessTransactionCharacteristics() {
		super();
	}
	
	public BusinessTransactionCharacteristics(Element characteristics)
			throws CPPAParserException {
		// The base class receives the element before any attribute is read, and then the fields
		// are filled from it.
		super(characteristics);
		parseBusinessTransactionCharacteristics(characteristics);
	}

	public boolean isNonRepudiationRequired() {
		return isNonRepudiationRequired;
	}

	public void setNonRepudiationRequired(boolean nonRepudiationRequired) {
		isNonRepudiationRequired = nonRepudiationRequired;
	}

	public boolean isNonRepudiationReceiptRequired() {
		return isNonRepudiationReceiptRequired;
	}

	public void setNonRepudiationReceiptRequired(
			boolean nonRepudiationReceiptRequired) {
		isNonRepudiationReceiptRequired = nonRepudiationReceiptRequired;
	}

	public PersistenceLevelType getConfidential() {
		return isConfidential;
	}

	public void setConfidential(PersistenceLevelType confidential) {
		isConfidential = confidential;
	}

	public PersistenceLevelType getAuthenticated() {
		return isAuthenticated;
	}

	public void setAuthenticated(PersistenceLevelType authenticated) {
		isAuthenticated = authenticated;
	}

	public PersistenceLevelType getTamperProof() {
		return isTamperProof;
	}

	public void setTamperProof(PersistenceLevelType tamperProof) {
		isTamperProof = tamperProof;
	}

	public boolean isAuthorizationRequired() {
		return isAuthorizationRequired;
	}

	public void setAuthorizationRequired(boolean authorizationRequired) {
		isAuthorizationRequired = authorizationRequired;
	}

	public boolean isIntelligibleCheckRequired() {
		return isIntelligibleCheckRequired;
	}

	public void setIntelligibleCheckRequired(boolean intelligibleCheckRequired) {
		isIntelligibleCheckRequired = intelligibleCheckRequired;
	}

	public Duration getTimeToAcknowledgeReceipt() {
		return timeToAcknowledgeReceipt;
	}

	public void setTimeToAcknowledgeReceipt(Duration timeToAcknowledgeReceipt) {
		this.timeToAcknowledgeReceipt = timeToAcknowledgeReceipt;
	}

	public Duration getTimeToAcknowledgeAcceptance() {
		return timeToAcknowledgeAcceptance;
	}

	public void setTimeToAcknowledgeAcceptance(
			Duration timeToAcknowledgeAcceptance) {
		this.timeToAcknowledgeAcceptance = timeToAcknowledgeAcceptance;
	}

	public Duration getTimeToPerform() {
		return timeToPerform;
	}

	public void setTimeToPerform(Duration timeToPerform) {
		this.timeToPerform = timeToPerform;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	/**
	 * Each step reads its own attribute into its own field, so the order does not change the
	 * result. A CPPAParserException from a later step still stops construction, and the partly
	 * filled object is not returned.
	 */
	private void parseBusinessTransactionCharacteristics(Element characteristics) throws CPPAParserException {
		parseIsNonRepudiationRequired(characteristics);
		parseIsNonRepudiationReceiptRequired(characteristics);
		parseIsConfidential(characteristics);
		parseIsAuthenticated(characteristics);
		parseIsTamperProof(characteristics);
		parseIsAuthorizationRequired(characteristics);
		parseIsIntelligibleCheckRequired(characteristics);
		parseTimeToAcknowledgeReceipt(characteristics);
		parseTimeToAcknowledgeAcceptance(characteristics);
		parseTimeToPerform(characteristics);
		parseRetryCount(characteristics);
	}

	/**
	 * A null, empty or blank attribute is skipped, so the field keeps its prior value, which is
	 * false during construction. Any other text is handed to MessageUtil.parseBoolean without a
	 * check here.
	 */
	private void parseIsNonRepudiationRequired(Element characteristics) {
		// TODO: Should we throw an exception for invalid boolean values?
		String inrr = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isNonRepudiationRequired");
		if(!StringUtil.isNullEmptyOrBlank(inrr)) {
			isNonRepudiationRequired = MessageUtil.parseBoolean(inrr);
		}		
	}

	/**
	 * Follows the same skip-if-blank rule as parseIsNonRepudiationRequired.
	 */
	private void parseIsNonRepudiationReceiptRequired(Element characteristics) {
		// TODO: Should we throw an exception for invalid boolean values?
		String inrrr = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isNonRepudiationReceiptRequired");
		if(!StringUtil.isNullEmptyOrBlank(inrrr)) {
			isNonRepudiationReceiptRequired = MessageUtil.parseBoolean(inrrr);
		}
	}

	/**
	 * A non-blank value is mapped through PersistenceLevelType.getPersistenceLevelType, and its
	 * result is stored as returned. A blank value leaves the field null.
	 */
	private void parseIsConfidential(Element characteristics) {
		String ic = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isConfidential");
		if(!StringUtil.isNullEmptyOrBlank(ic)) {
			isConfidential = PersistenceLevelType.getPersistenceLevelType(ic);
		}
	}

	/**
	 * Uses the same lookup and blank rule as parseIsConfidential.
	 */
	private void parseIsAuthenticated(Element characteristics) {
		String ia = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isAuthenticated");
		if(!StringUtil.isNullEmptyOrBlank(ia)) {
			isAuthenticated = PersistenceLevelType.getPersistenceLevelType(ia);
		}
	}

	/**
	 * Uses the same lookup and blank rule as parseIsConfidential.
	 */
	private void parseIsTamperProof(Element characteristics) {
		String itp = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isTamperProof");
		if(!StringUtil.isNullEmptyOrBlank(itp)) {
			isTamperProof = PersistenceLevelType.getPersistenceLevelType(itp);
		}
	}

	/**
	 * Uses the same skip-if-blank boolean parsing as the two non-repudiation flags.
	 */
	private void parseIsAuthorizationRequired(Element characteristics) {
		// TODO: Should we throw an exception for invalid boolean values?
		String iar = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isAuthorizationRequired");
		if(!StringUtil.isNullEmptyOrBlank(iar)) {
			isAuthorizationRequired = MessageUtil.parseBoolean(iar);
		}
	}

	/**
	 * Uses the same skip-if-blank boolean parsing as the other flags.
	 */
	private void parseIsIntelligibleCheckRequired(Element characteristics) {
		// TODO: Should we throw an exception for invalid boolean values?
		String iicr = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "isIntelligibleCheckRequired");
		if(!StringUtil.isNullEmptyOrBlank(iicr)) {
			isIntelligibleCheckRequired = MessageUtil.parseBoolean(iicr);
		}
	}

	/**
	 * A non-blank value is given to the Duration constructor. Its ParseException is wrapped in a
	 * CPPAParserException that keeps it as the cause, so the element constructor fails.
	 */
	private void parseTimeToAcknowledgeReceipt(Element characteristics) throws CPPAParserException {
		String ttar = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "timeToAcknowledgeReceipt");
		if(!StringUtil.isNullEmptyOrBlank(ttar)) {
			try {
				timeToAcknowledgeReceipt = new Duration(ttar);
			} 
			catch (ParseException e) {
				throw new CPPAParserException("parseTimeToAcknowledgeReceipt cauth ParseException", e);
			}
		}
	}

	/**
	 * Follows the same parse-and-wrap pattern as parseTimeToAcknowledgeReceipt.
	 */
	private void parseTimeToAcknowledgeAcceptance(Element characteristics) throws CPPAParserException {
		String ttaa = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "timeToAcknowledgeAcceptance");
		if(!StringUtil.isNullEmptyOrBlank(ttaa)) {
			try {
				timeToAcknowledgeAcceptance = new Duration(ttaa);
			} 
			catch (ParseException e) {
				throw new CPPAParserException("parseTimeToAcknowledgeAcceptance cauth ParseException", e);
			}
		}
	}

	/**
	 * Follows the same parse-and-wrap pattern as parseTimeToAcknowledgeReceipt.
	 */
	private void parseTimeToPerform(Element characteristics) throws CPPAParserException {
		String ttp = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "timeToPerform");
		if(!StringUtil.isNullEmptyOrBlank(ttp)) {
			try {
				timeToPerform = new Duration(ttp);
			} 
			catch (ParseException e) {
				throw new CPPAParserException("parseTimeToPerform cauth ParseException", e);
			}
		}
	}

	/**
	 * The attribute name "retryCount" is passed to parseIntValue along with the text.
	 */
	private void parseRetryCount(Element characteristics) throws CPPAParserException {
		String rr = characteristics.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "retryCount");
		if(!StringUtil.isNullEmptyOrBlank(rr)) {
			// Only a blank value is skipped. Text such as "three" is reported as a
			// CPPAParserException. A negative number is stored as given.
			retryCount = parseIntValue("retryCount", rr);
		}
	}

	
	/**
	 * Matches only when both the namespace URI and the local name are equal. A null element, an
	 * element without a namespace, or an element with the right local name in another namespace
	 * all give false.
	 */
	protected boolean isCorrectType(Element element) {
		return ((element != null)
				&& ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())) 
				&& ("BusinessTransactionCharacteristics".equals(element.getLocalName())));
	}
	
	/**
	 * The element comes from createElement on the owning document, and attributes are then added
	 * in the same order the parser reads them. Each attribute gets the CPPA namespace URI and the
	 * qualified name built by NodeName from the local name and CPPAConstants.CPPA_NAMESPACE.
	 */
	protected Element populateElement(Document owningDocument) throws CPPAException {
		Element bizTransChars = createElement(owningDocument);
		NodeName nonRepReqName = 
			new NodeName("isNonRepudiationRequired", 
							CPPAConstants.CPPA_NAMESPACE); 
		// The boolean is written as "true" or "false" by Boolean.toString, whatever spelling
		// appeared in the parsed source.
		bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
			nonRepReqName.getQualifiedName(), 
			Boolean.toString(isNonRepudiationRequired));
		
		NodeName nonRepRecReqName = 
			new NodeName("isNonRepudiationReceiptRequired", 
							CPPAConstants.CPPA_NAMESPACE); 
		bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
			nonRepRecReqName.getQualifiedName(), 
			Boolean.toString(isNonRepudiationReceiptRequired));

		// Skipping null keeps a field that was never parsed or set out of the element, which
		// avoids calling getValue on null.
		if(isConfidential != null) {
			NodeName isConfName = 
				new NodeName("isConfidential", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				isConfName.getQualifiedName(), 
				isConfidential.getValue());
		}
		
		if(isAuthenticated != null) {
			NodeName isAuthName = 
				new NodeName("isAuthenticated", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				isAuthName.getQualifiedName(), 
				isAuthenticated.getValue());
		}
		
		if(isTamperProof != null) {
			NodeName isTamperProofName = 
				new NodeName("isTamperProof", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				isTamperProofName.getQualifiedName(), 
				isTamperProof.getValue());
		}
		
		// Written in every case, like the two non-repudiation flags.
		NodeName isAuthReqName = 
			new NodeName("isAuthorizationRequired", 
							CPPAConstants.CPPA_NAMESPACE); 
		bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
			isAuthReqName.getQualifiedName(), 
			Boolean.toString(isAuthorizationRequired));

		NodeName isIntelName = 
			new NodeName("isIntelligibleCheckRequired", 
							CPPAConstants.CPPA_NAMESPACE); 
		bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
			isIntelName.getQualifiedName(), 
			Boolean.toString(isIntelligibleCheckRequired));

		// Written with Duration.toString, so the output text is Duration's own form and not the
		// original attribute text.
		if(timeToAcknowledgeReceipt != null) {
			NodeName timeToAckName = 
				new NodeName("timeToAcknowledgeReceipt", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				timeToAckName.getQualifiedName(), 
				timeToAcknowledgeReceipt.toString());
		}
		
		if(timeToAcknowledgeAcceptance != null) {
			NodeName timeToAckAcceptName = 
				new NodeName("timeToAcknowledgeAcceptance", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				timeToAckAcceptName.getQualifiedName(), 
				timeToAcknowledgeAcceptance.toString());
		}
		
		if(timeToPerform != null) {
			NodeName timeToPerformName = 
				new NodeName("timeToPerform", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				timeToPerformName.getQualifiedName(), 
				timeToPerform.toString());
		}
		
		// Only positive counts are written. For example, a parsed "3" is written back as "3",
		// while a parsed "0" or "-2" is stored but never written.
		if(retryCount > 0) {
			NodeName retryName = 
				new NodeName("retryCount", 
								CPPAConstants.CPPA_NAMESPACE); 
			bizTransChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
				retryName.getQualifiedName(), 
				Integer.toString(retryCount));
		}

		return bizTransChars;
	}
	
	/**
	 * Names the element this type produces: local name BusinessTransactionCharacteristics in
	 * CPPAConstants.CPPA_NAMESPACE, the same local name isCorrectType accepts.
	 */
	protected NodeName getNodeName() {
		return new NodeName("BusinessTransactionCharacteristics", CPPAConstants.CPPA_NAMESPACE);
	}
	
}
