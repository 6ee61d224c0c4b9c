package com.elronor.rosettanet.standards.v1_1;

import com.elronor.collaboration.Message;
import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.util.VirtualData;

import java.util.Calendar;

import org.dom4j.DocumentType;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * RNIF 1.1 Preamble part.
 *
 */
public class Preamble extends RnifDocument {

    /** The date/time of creation of the document. */
    private Calendar dateTimeStamp;

    /** The identifier of the agency or organigation. */
    private String globalAdministeringAuthorityCode;

    /** The usage code, e.g. TestCode, ProductionCode */
    private String globalUsageCode;

    /**
     * Zero-argument constructor.
     */
    public Preamble() {
        // All fields start out null. buildDocument() writes whatever is set, and the date goes
        // through RosettanetUtil.formatDateTime.
        super();
    }

    /**
     * Constructor that initializes the preamble by parsing the specified
     * document.  The guideline validation of the Preamble document is ON by
     * default.
     *
     * @param xml The Preamble document to be parsed.
     * @exception DocumentException Invalid document structure.
     * @exception GuidelineValidationException Invalid document content.
     */
    public Preamble (VirtualData xml)
            throws DocumentException, GuidelineValidationException {
        // Per the constructor contract, guideline validation is applied to the parsed Preamble
        // document.
        super(xml);
    }

    /**
     * Constructor that initializes the preamble by parsing the specified
     * document.
     *
     * @param xml The Preamble document to be parsed.
     * @param useGuideline Flag whether to validate Preamble guideline.
     * @exception DocumentException Invalid document structure.
     * @exception GuidelineValidationException Invalid document content.
     */
    public Preamble (VirtualData xml, boolean useGuideline)
            throws DocumentException, GuidelineValidationException {
        super(xml, useGuideline);
    }

    /**
     * {@inheritDoc}
     * Overridden to set the Global Usage Code.
     */
    public void populateMessage(Message msg) {
        // Because this runs after super.populateMessage, this value is the last one written under
        // the GlobalUsageCode key. If the field was never set, null is stored.
        super.populateMessage(msg);
        msg.setMetadata("GlobalUsageCode", 
            globalUsageCode);
    }

    /**
     * Accessor for timestamp.
     *
     * @return Date/time stamp.
     */
    public Calendar getDateTimeStamp () {
        return dateTimeStamp;
    }

    /**
     * Mutator for timestamp.
     *
     * @param dateTimeStamp Date/time stamp.
     */
    public void setDateTimeStamp (Calendar dateTimeStamp) {
        this.dateTimeStamp = dateTimeStamp;
    }

    /**
     * Accessor for Global Administering Authority Code.
     *
     * @return The administering authority code.
     */
    public String getGlobalAdministeringAuthorityCode () {
        return globalAdministeringAuthorityCode;
    }

    /**
     * Mutator for Global Administering Authority Code.
     *
     * @param code The administering authority code.
     */
    public void setGlobalAdministeringAuthorityCode (String code) {
        globalAdministeringAuthorityCode = code;
    }

    /**
     * Accessor for globalUsageCode.
     *
     * @return The globalUsageCode string.
     */
    public String getGlobalUsageCode () {
        return globalUsageCode;
    }

    /**
     * Mutator for globalUsageCode.
     *
     * @param usageCode The globalUsageCode string.
     */
    public void setGlobalUsageCode (String usageCode) {
        globalUsageCode = usageCode;
    }

    /**
     * Constructs a Document from the properties of this Java object.
     *
     * @return Document structured according to RosettaNet PreamblePart PIP.
     */
    protected Document buildDocument() {

        // Create an empty document, suppply a DTD.
        Document xmlDoc =
            DocumentFactory.getInstance().createDocument();
        // The DOCTYPE names "Preamble" as the root, with an empty public identifier and
        // PreamblePartMessageGuideline.dtd as the system identifier. It must match the root
        // element name added below.
        DocumentType docType = DocumentFactory.getInstance().createDocType(
                "Preamble",
                "",
                "PreamblePartMessageGuideline.dtd");
        xmlDoc.setDocType(docType);

        // Create and populate root element.
        Element root = xmlDoc.addElement("Preamble");
        // initialize() reads these three children back by the same names.
        root.addElement("DateTimeStamp")
            .setText(RosettanetUtil.formatDateTime(dateTimeStamp));
        root.addElement("GlobalAdministeringAuthorityCode")
            .setText(globalAdministeringAuthorityCode);
        root.addElement("GlobalUsageCode")
            .setText(globalUsageCode);
        // VersionIdentifier is always written as the constant "1.1". initialize() never reads it,
        // so a parsed document's version is not kept.
        root.addElement("VersionIdentifier").setText("1.1");

        return xmlDoc;
    }

    /**
     * Initializes this object with the information contained in a Document.
     *
     * @param xmlDoc Document structured according to the Preamble DTD.
     */
    protected void initialize(Document xmlDoc) {

        // Get root element.
        Element root = xmlDoc.getRootElement();

        // Simplify date/time stamp.
        dateTimeStamp = RosettanetUtil.parseDateTime(
                root.element("DateTimeStamp").getStringValue());

        // Simplify administering authority code.
        globalAdministeringAuthorityCode = root.element("GlobalAdministeringAuthorityCode").getStringValue();

        // Simplify globalUsageCode.
        globalUsageCode = root.element("GlobalUsageCode").getStringValue();
    }
}
