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
 * RNIF 1.1 <code>AcceptanceAcknowledgement</code> document.
 */
public class AcceptanceAcknowledgement extends RnifDocument {
	/**
	 * Each field maps to one child element of the root. buildDocument writes them in the order
	 * declared here, and initialize reads them in the same order.
	 */
	private PartnerRoleDescription fromRole;
	private Calendar receivedDocumentDateTime;
	private String receivedDocumentIdentifier;
	private Calendar thisMessageDateTime;
	private String thisMessageIdentifier;
	private PartnerRoleDescription toRole;

	/**
	 * Creates a new instance of <code>AcceptanceAcknowledgement</code>.
	 */
	public AcceptanceAcknowledgement() {
		super();
	}

	/**
	 * Creates a new instance of <code>AcceptanceAcknowledgement</code>.
	 * <p>
	 * This will attempt to parse the supplied XML into an object.  
	 * </p>
	 * @param xml the xml
	 * @throws DocumentException if an error occurs while parsing the xml
	 * @throws GuidelineValidationException if the xml is found to be invalid according to the guidelines
	 */
	public AcceptanceAcknowledgement(VirtualData xml) throws DocumentException, GuidelineValidationException {
		super(xml);
	}

	/**
	 * Creates a new instance of <code>AcceptanceAcknowledgement</code>.
	 * <p>
	 * This will attempt to parse the supplied XML into an object.  
	 * </p>
	 * @param xml the XML as a <code>VirtualData</code>.
	 * @param validateXml indicates if the xml is in guideline
	 * @throws DocumentException if unable to read the xml
	 * @throws GuidelineValidationException if xml does not meet guideline
	 */
	public AcceptanceAcknowledgement(VirtualData xml, boolean validateXml) throws DocumentException, 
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
		// The DOCTYPE has an empty public id and names the guideline DTD as its system id. Keep
		// the child order below in step with initialize, since that is the layout the parser
		// expects.
		doc.setDocType(DocumentFactory.getInstance().createDocType("AcceptanceAcknowledgement", "", "AcceptanceAcknowledgementMessageGuideline.dtd"));
		Element root = doc.addElement("AcceptanceAcknowledgement");
		// fromRole and toRole must be set before building. buildElement is called on each of them,
		// so a null role throws NullPointerException.
		root.addElement("fromRole").add(fromRole.buildElement());
		// Dates go through RosettanetUtil.formatDateTime. initialize reads them back with
		// RosettanetUtil.parseDateTime, so both sides must change together.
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
		// Every wrapper and inner element is required. dom4j returns null for an absent child, so
		// a missing element surfaces here as NullPointerException rather than as a guideline
		// error.
		Element root = xmlDoc.getRootElement();
		fromRole = new PartnerRoleDescription(root.element("fromRole").element("PartnerRoleDescription"));
		// getStringValue joins the text of the element and all its descendants, not just its
		// direct text.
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
