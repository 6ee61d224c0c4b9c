package com.elronor.rosettanet.standards.v1_1;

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
 * RNIF 1.1 Exception message.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_CLASS_NOT_EXCEPTION", justification = "It is an RNIF exception")
public class GeneralException extends RnifDocument {

    /** From role, i.e. role of the sender. */
    private PartnerRoleDescription fromRole;

    /** A one line statement specifying what the exception is about. */
    private String reason;

    /** The timestamp of the document in error. */
    private Calendar receivedDocumentDateTime;

    /** The proprietary identifier of the document in error. */
    private String receivedDocumentIdentifier;

    /** The timestamp of this document. */
    private Calendar thisMessageDateTime;

    /** The identifier of this document. */
    private String thisMessageIdentifier;

    /** To role, i.e. role of the receiver. */
    private PartnerRoleDescription toRole;

    /**
     * Zero-argument constructor.
     */
    public GeneralException() {
        // All fields start out null. buildDocument() dereferences fromRole and toRole, so both
        // must be set before this object is serialized.
        super();
    }

    /**
     * Constructor that initializes the general exception by parsing the
     * specified document.  The guideline validation of the Exception document
     * is ON by default.
     *
     * @param xml The Exception document to be parsed.
     * @exception DocumentException Invalid document structure.
     * @exception GuidelineValidationException Invalid document content.
     */
    public GeneralException (VirtualData xml) throws DocumentException,
            GuidelineValidationException {
        // Per the constructor contract, guideline validation is applied to the parsed Exception
        // document.
        super(xml);
    }

    /**
     * Constructor that initializes the general exception by parsing the
     * specified document.
     *
     * @param xml The Exception document to be parsed.
     * @param useGuideline Flag whether to validate Exception guideline.
     * @exception DocumentException Invalid document structure.
     * @exception GuidelineValidationException Invalid document content.
     */
    public GeneralException (VirtualData xml, boolean useGuideline)
            throws DocumentException, GuidelineValidationException {
        super(xml, useGuideline);
    }

    /**
     * Accessor for from role.
     *
     * @return The PartnerRoleDescription for the "from" role.
     */
    public PartnerRoleDescription getFromRole () {
        return fromRole;
    }

    /**
     * Mutator for from role.
     *
     * @param role The PartnerRoleDescription for the "from" role.
     */
    public void setFromRole (PartnerRoleDescription role) {
        fromRole = role;
    }

    /**
     * Accessor for reason.
     *
     * @return The one-line reason description.
     */
    public String getReason () {
        return reason;
    }

    /**
     * Mutator for reason.
     *
     * @param reason The one-line reason description.
     */
    public void setReason (String reason) {
        this.reason = reason;
    }

    /**
     * Accessor for timestamp of document in error.
     *
     * @return Date/time stamp.
     */
    public Calendar getReceivedDocumentDateTime () {
        return receivedDocumentDateTime;
    }

    /**
     * Mutator for timestamp of document in error.
     *
     * @param dateTimeStamp Date/time stamp.
     */
    public void setReceivedDocumentDateTime (Calendar dateTimeStamp) {
        receivedDocumentDateTime = dateTimeStamp;
    }

    /**
     * Accessor for identifier of document in error.
     *
     * @return Document identifier.
     */
    public String getReceivedDocumentIdentifier () {
        return receivedDocumentIdentifier;
    }

    /**
     * Mutator for identifier of document in error.
     *
     * @param id Document identifier.
     */
    public void setReceivedDocumentIdentifier (String id) {
        receivedDocumentIdentifier = id;
    }

    /**
     * Accessor for timestamp of this document.
     *
     * @return Date/time stamp.
     */
    public Calendar getThisMessageDateTime () {
        return thisMessageDateTime;
    }

    /**
     * Mutator for timestamp of this document.
     *
     * @param dateTimeStamp Date/time stamp.
     */
    public void setThisMessageDateTime (Calendar dateTimeStamp) {
        thisMessageDateTime = dateTimeStamp;
    }

    /**
     * Accessor for identifier of this document.
     *
     * @return Document identifier.
     */
    public String getThisMessageIdentifier () {
        return thisMessageIdentifier;
    }

    /**
     * Mutator for identifier of this document.
     *
     * @param id Document identifier.
     */
    public void setThisMessageIdentifier (String id) {
        thisMessageIdentifier = id;
    }

    /**
     * Accessor for to role.
     *
     * @return The PartnerRoleDescription for the "to" role.
     */
    public PartnerRoleDescription getToRole () {
        return toRole;
    }

    /**
     * Mutator for to role.
     *
     * @param role The PartnerRoleDescription for the "to" role.
     */
    public void setToRole (PartnerRoleDescription role) {
        toRole = role;
    }

    /**
     * Constructs a Document from the properties of this Java object.
     * Format of the Java object will be converted to match the
     * GeneralException guideline.
     *
     * @return Document structured according to RosettaNet Exception PIP.
     */
    protected Document buildDocument() {

        // Create an empty document, suppply a DTD.
        Document xmlDoc =
            DocumentFactory.getInstance().createDocument();
        // The DOCTYPE names "Exception" as the root, with an empty public identifier and a
        // relative system identifier. The root element added below must carry the same name.
        DocumentType docType = DocumentFactory.getInstance().createDocType(
                "Exception",
                "",
                "ExceptionMessageGuideline.dtd");
        xmlDoc.setDocType(docType);

        // Create and populate root element.
        Element root = xmlDoc.addElement("Exception");
        // fromRole is used without a null check, so an unset role throws NullPointerException
        // here. The role element is nested inside a fromRole wrapper, which is the path
        // initialize() reads back.
        root.addElement("fromRole")
            .add(fromRole.buildElement());
        // The reason text lives in a FreeFormText child of the reason wrapper. initialize() reads
        // the same path, so the two must change together.
        root.addElement("reason")
            .addElement("FreeFormText")
            .setText(reason);
        // The wrapper is spelled theMessageDatetime, with a lowercase "t" in "time", unlike
        // theOffendingDocumentDateTime below. initialize() uses the same spelling. Changing only
        // one side makes element() return null there, and the chained call then throws
        // NullPointerException.
        root.addElement("theMessageDatetime")
            .addElement("DateTimeStamp")
            .setText(RosettanetUtil.formatDateTime(thisMessageDateTime));
        // This is the timestamp of the rejected document, not of this message. Both timestamps go
        // through RosettanetUtil.formatDateTime, and initialize() reads them back with
        // parseDateTime.
        root.addElement("theOffendingDocumentDateTime")
            .addElement("DateTimeStamp")
            .setText(RosettanetUtil.formatDateTime(receivedDocumentDateTime));
        // The two identifier wrappers use different child names: ProprietaryDocumentIdentifier for
        // the offending document and ProprietaryMessageIdentifier for this message.
        root.addElement("theOffendingDocumentIdentifier")
            .addElement("ProprietaryDocumentIdentifier")
            .setText(receivedDocumentIdentifier);
        root.addElement("thisMessageIdentifier")
            .addElement("ProprietaryMessageIdentifier")
            .setText(thisMessageIdentifier);
        // Like fromRole, toRole must be non-null. It is written last and wrapped in a toRole
        // element.
        root.addElement("toRole").add(toRole.buildElement());

        return xmlDoc;
    }

    /**
     * Initializes this object with the information contained in a Document.
     *
     * @param xmlDoc Document structured according to the Exception DTD.
     */
    protected void initialize(Document xmlDoc) {

        // Get root element.
        Element root = xmlDoc.getRootElement();

        // Simplify from role.
        fromRole = new PartnerRoleDescription(
                root.element("fromRole").
                element("PartnerRoleDescription"));

        // Simplify reason.
        reason = root.element("reason").
                element("FreeFormText").
                getStringValue();

        // Simplify the date/time stamp of this document.
        thisMessageDateTime = RosettanetUtil.parseDateTime(
                root.element("theMessageDatetime").
                     element("DateTimeStamp").
                     getStringValue());

        // Simplify the date/time stamp of offending document.
        receivedDocumentDateTime = RosettanetUtil.parseDateTime(
                root.element("theOffendingDocumentDateTime").
                     element("DateTimeStamp").
                     getStringValue());

        // Simplify the identifier of offending document.
        receivedDocumentIdentifier = root.element("theOffendingDocumentIdentifier").
                                          element("ProprietaryDocumentIdentifier").
                                          getStringValue();

        // Simplify the identifier of this document.
        thisMessageIdentifier = root.element("thisMessageIdentifier").
                                     element("ProprietaryMessageIdentifier").
                                     getStringValue();
        // Simplify to role.
        toRole = new PartnerRoleDescription(
                root.element("toRole").
                     element("PartnerRoleDescription"));
    }
}
