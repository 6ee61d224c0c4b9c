package com.elronor.rosettanet.standards.v1_1;

import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.util.VirtualData;

import java.util.Calendar;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * RNIF 1.1 <code>AcceptanceAcknowledgementException</code> document.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_CLASS_NOT_EXCEPTION", justification = "It is an RNIF exception")
public class AcceptanceAcknowledgementException extends RnifDocument {
	/**
	 * This is an RnifDocument carrying a rejection reason, not a Java exception. That is why the
	 * FindBugs name check is suppressed. Field order matches the element order in buildDocument
	 * and initialize.
	 */
	private PartnerRoleDescription fromRole;
    private String reason;
	private Calendar receivedDocumentDateTime;
	private String receivedDocumentIdentifier;
	private Calendar thisMessageDateTime;
	private String thisMessageIdentifier;
	private PartnerRoleDescription toRole;

	/**
	 * Creates a new instance of <code>AcceptanceAcknowledgementException</code>.
	 */
	public AcceptanceAcknowledgementException() {
		super();
	}

	/**
	 * Creates a new instance of <code>AcceptanceAcknowledgementException</code>.
	 * <p>
	 * This will attempt to parse the supplied XML into an object.  
	 * </p>
	 * @param xml the xml
	 * @throws DocumentException if an error occurs while parsing the xml
	 * @throws GuidelineValidationException if the xml is found to be invalid according to the guidelines
	 */
	public AcceptanceAcknowledgementException(VirtualData xml) throws DocumentException, GuidelineValidationException {
		super(xml);
	}

	/**
	 * Creates a new instance of <code>AcceptanceAcknowledgementException</code>.
	 * <p>
	 * This will attempt to parse the supplied XML into an object.  
	 * </p>
	 * @param xml the XML as a <code>VirtualData</code>.
	 * @param validateXml indicates if the xml is in guideline
	 * @throws DocumentException if unable to read the xml
	 * @throws GuidelineValidationException if xml does not meet guideline
	 */
	public AcceptanceAcknowledgementException(VirtualData xml, boolean validateXml) throws DocumentException,
			GuidelineValidationException {
		super(xml, validateXml);
	}

	/**
	 * Gets the <code>fromRole</code> field.
     * @return Returns the fromRole.
     */
    public PartnerRoleDescription getFromRole() {
        return fromRole;
    }

	/**
	 * Sets the <code>fromRole</code> field.
	 *
	 * @param fromRole The fromRole to set.
	 */
	public void setFromRole(PartnerRoleDescription fromRole) {
		this.fromRole = fromRole;
	}

	/**
	 * Gets the <code>reason</code> field.
     * @return Returns the reason.
     */
    public String getReason() {
        return reason;
    }

	/**
	 * Sets the <code>reason</code> field.
	 *
	 * @param reason The reason to set.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Gets the <code>receivedDocumentDateTime</code> field.
     * @return Returns the receivedDocumentDateTime.
     */
    public Calendar getReceivedDocumentDateTime() {
        return receivedDocumentDateTime;
    }

	/**
	 * Sets the <code>receivedDocumentDateTime</code> field.
	 *
	 * @param receivedDocumentDateTime The receivedDocumentDateTime to set.
	 */
	public void setReceivedDocumentDateTime(Calendar receivedDocumentDateTime) {
		this.receivedDocumentDateTime = receivedDocumentDateTime;
	}

	/**
	 * Gets the <code>receivedDocumentIdentifier</code> field.
     * @return Returns the receivedDocumentIdentifier.
     */
    public String getReceivedDocumentIdentifier() {
        return receivedDocumentIdentifier;
    }

	/**
	 * Sets the <code>receivedDocumentIdentifier</code> field.
	 *
	 * @param receivedDocumentIdentifier The receivedDocumentIdentifier to set.
	 */
	public void setReceivedDocumentIdentifier(String receivedDocumentIdentifier) {
		this.receivedDocumentIdentifier = receivedDocumentIdentifier;
	}

	/**
	 * Gets the <code>thisMessageDateTime</code> field.
     * @return Returns the thisMessageDateTime.
     */
    public Calendar getThisMessageDateTime() {
        return thisMessageDateTime;
    }

	/**
	 * Sets the <code>thisMessageDateTime</code> field.
	 *
	 * @param thisMessageDateTime The thisMessageDateTime to set.
	 */
	public void setThisMessageDateTime(Calendar thisMessageDateTime) {
		this.thisMessageDateTime = thisMessageDateTime;
	}

	/**
	 * Gets the <code>thisMessageIdentifier</code> field.
     * @return Returns the thisMessageIdentifier.
     */
    public String getThisMessageIdentifier() {
        return thisMessageIdentifier;
    }

	/**
	 * Sets the <code>thisMessageIdentifier</code> field.
	 *
	 * @param thisMessageIdentifier The thisMessageIdentifier to set.
	 */
	public void setThisMessageIdentifier(String thisMessageIdentifier) {
		this.thisMessageIdentifier = thisMessageIdentifier;
	}

	/**
	 * Gets the <code>toRole</code> field.
     * @return Returns the toRole.
     */
    public PartnerRoleDescription getToRole() {
        return toRole;
    }

	/**
	 * Sets the <code>toRole</code> field.
	 *
	 * @param toRole The toRole to set.
	 */
	public void setToRole(PartnerRoleDescription toRole) {
		this.toRole = toRole;
	}

    /* (non-Javadoc)
     * @see com.elronor.rosettanet.standards.RnifDocument#buildDocument()
     */
    @Override
    protected Document buildDocument() {
		Document doc = DocumentFactory.getInstance().createDocument();
		// The DOCTYPE names the AcceptanceAcknowledgementException root element added next, and the
		// AcceptanceAcknowledgement DTD, which declares it.
		doc.setDocType(DocumentFactory.getInstance().createDocType("AcceptanceAcknowledgementException", "", "AcceptanceAcknowledgementMessageGuideline.dtd"));
		Element root = doc.addElement("AcceptanceAcknowledgementException");
		// fromRole and toRole must be non-null, because buildElement is called on them directly.
		root.addElement("fromRole").add(fromRole.buildElement());
		// reason sits between fromRole and receivedDocumentDateTime. initialize expects this same
		// position, so move both together.
		root.addElement("reason").addElement("FreeFormText").setText(reason);
		// Dates are written with RosettanetUtil.formatDateTime to pair with parseDateTime in
		// initialize.
		root.addElement("receivedDocumentDateTime").addElement("DateTimeStamp").setText(
				RosettanetUtil.formatDateTime(receivedDocumentDateTime));
		root.addElement("receivedDocumentIdentifier").addElement("ProprietaryDocumentIdentifier").setText(
				receivedDocumentIdentifier);
		root.addElement("thisMessageDateTime").addElement("DateTimeStamp").setText(
				RosettanetUtil.formatDateTime(thisMessageDateTime));
		root.addElement("thisMessageIdentifier").addElement("ProprietaryMessageIdentifier").setText(thisMessageIdentifier);
		root.addElement("toRole").add(toRole.buildElement());
		return doc;
	}

	/* (non-Javadoc)
	 * @see com.elronor.rosettanet.standards.RnifDocument#initialize(org.dom4j.Document)
	 */
	@Override
	protected void initialize(Document xmlDoc) {
		// All children, including reason/FreeFormText, are required. An absent one makes dom4j
		// return null and the chained call throws NullPointerException.
		Element root = xmlDoc.getRootElement();
		fromRole = new PartnerRoleDescription(root.element("fromRole").element("PartnerRoleDescription"));
		// reason keeps the full text value of FreeFormText, including any nested text.
		reason = root.element("reason").element("FreeFormText").getStringValue();
		receivedDocumentDateTime = RosettanetUtil.parseDateTime(root.element("receivedDocumentDateTime").element(
				"DateTimeStamp").getStringValue());
		receivedDocumentIdentifier = root.element("receivedDocumentIdentifier").element(
				"ProprietaryDocumentIdentifier").getStringValue();
		thisMessageDateTime = RosettanetUtil.parseDateTime(root.element("thisMessageDateTime").element(
				"DateTimeStamp").getStringValue());
		thisMessageIdentifier = root.element("thisMessageIdentifier").element(
				"ProprietaryMessageIdentifier").getStringValue();
		toRole = new PartnerRoleDescription(root.element("toRole").element("PartnerRoleDescription"));
	}
}
