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
 * RNIF 1.1 Receipt Acknowledgement message.
 *
 */
public class ReceiptAcknowledgement extends RnifDocument {

    /** From role, i.e. role of the sender. */
    private PartnerRoleDescription fromRole;

    /** Signature/Digest Values for the original message. */
    private NonRepudiationInformation nonRepudiationInformation;

    /** The timestamp of the document that was successfully received. */
    private Calendar receivedDocumentDateTime;

    /** The proprietary identifier of the document that was successfully received. */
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
    public ReceiptAcknowledgement() {
        // All fields start out null. fromRole and toRole must be set before buildDocument(), while
        // nonRepudiationInformation may stay null.
        super();
    }

    /**
     * Constructor that initializes the Receipt Acknowledgement by parsing the
     * specified document.  The guideline validation of the document is ON by
     * default.
     *
     * @param xml The Receipt Acknowledgement document to be parsed.
     * @exception DocumentException Invalid document structure.
     * @exception GuidelineValidationException Invalid document content.
     */
    public ReceiptAcknowledgement (VirtualData xml)
            throws DocumentException, GuidelineValidationException {
        // Per the constructor contract, guideline validation is applied to the parsed document.
        super(xml);
    }

    /**
     * Constructor that initializes the Receipt Acknowledgement by parsing the
     * specified document.
     *
     * @param xml The Receipt Acknowledgement document to be parsed.
     * @param useGuideline Flag whether to validate the guideline.
     * @exception DocumentException Invalid document structure.
     * @exception GuidelineValidationException Invalid document content.
     */
    public ReceiptAcknowledgement (VirtualData xml, boolean useGuideline)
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
     * Accessor for timestamp of document being acknowledged.
     *
     * @return Date/time stamp.
     */
    public Calendar getReceivedDocumentDateTime () {
        return receivedDocumentDateTime;
    }

    /**
     * Mutator for timestamp of document being acknowledged.
     *
     * @param dateTimeStamp Date/time stamp.
     */
    public void setReceivedDocumentDateTime (Calendar dateTimeStamp) {
        receivedDocumentDateTime = dateTimeStamp;
    }

    /**
     * Accessor for identifier of document being acknowledged.
     *
     * @return Document identifier.
     */
    public String getReceivedDocumentIdentifier () {
        return receivedDocumentIdentifier;
    }

    /**
     * Mutator for document identifier being acknowledged.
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
     * Accessor for NonRepudiationInformation.
     *
     * @return The NonRepudiationInformation of the original document.
     */
    public NonRepudiationInformation getNonRepudiationInformation () {
        return nonRepudiationInformation;
    }

    /**
     * Mutator for NonRepudiationInformation.
     * 
     * @param nonRep NonRepudiationInformation of the original document.
     */
    public void setNonRepudiationInformation (NonRepudiationInformation nonRep) {
        // Null is allowed. It causes the NonRepudiationInformation element to be left out when
        // building.
        this.nonRepudiationInformation = nonRep;
    }

    /**
     * Constructs a Document from the properties of this Java object.
     * Format of the Java object will be converted to match the
     * ReceiptAcknowledgement DTD.  Matches logic in initialize() so that
     * object -> document -> object -> document produces same document.
     *
     * @return Document structured according to the ReceiptAcknowledgement DTD.
     */
    protected Document buildDocument() {

        // Create an empty document, suppply a DTD.
        Document xmlDoc =
            DocumentFactory.getInstance().createDocument();
        // The DOCTYPE names "ReceiptAcknowledgement" as the root, with an empty public identifier
        // and ReceiptAcknowledgementMessageGuideline.dtd as the system identifier. It must match
        // the root element name added below.
        DocumentType docType = DocumentFactory.getInstance().createDocType(
                "ReceiptAcknowledgement",
                "",
                "ReceiptAcknowledgementMessageGuideline.dtd");
        xmlDoc.setDocType(docType);

        // Create and populate root element.
        Element root = xmlDoc.addElement("ReceiptAcknowledgement");
        // fromRole is used without a null check, so an unset role throws NullPointerException.
        // initialize() expects the PartnerRoleDescription inside this fromRole wrapper.
        root.addElement("fromRole")
            .add(fromRole.buildElement());
        // The element is optional and written only when set. initialize() leaves the field null
        // when the element is absent, which keeps the document, object and document round trip
        // identical.
        if (nonRepudiationInformation != null) {
            root.add(nonRepudiationInformation.buildElement());
        }
        // The wrapper names differ from GeneralException's (receivedDocumentDateTime vs
        // theOffendingDocumentDateTime, thisMessageDateTime vs theMessageDatetime). The two
        // classes cannot share path constants.
        root.addElement("receivedDocumentDateTime")
            .addElement("DateTimeStamp")
            .setText(RosettanetUtil.formatDateTime(receivedDocumentDateTime));
        // initialize() reads the identifier of the acknowledged document from this same wrapper
        // and child.
        root.addElement("receivedDocumentIdentifier")
            .addElement("ProprietaryDocumentIdentifier")
            .setText(receivedDocumentIdentifier);
        // This message's own timestamp uses the same formatDateTime and parseDateTime pair as the
        // received one.
        root.addElement("thisMessageDateTime")
            .addElement("DateTimeStamp")
            .setText(RosettanetUtil.formatDateTime(thisMessageDateTime));
        // The child name ProprietaryMessageIdentifier differs from the
        // ProprietaryDocumentIdentifier used for the received document.
        root.addElement("thisMessageIdentifier")
            .addElement("ProprietaryMessageIdentifier")
            .setText(thisMessageIdentifier);
        // toRole must be non-null, just like fromRole.
        root.addElement("toRole")
            .add(toRole.buildElement());

        return xmlDoc;
    }

    /**
     * Initializes this object with the information contained in a Document.
     *
     * @param xmlDoc Document structured according to ReceiptAcknowledgement DTD.
     */
    protected void initialize(Document xmlDoc) {

        // Get root element.
        Element root = xmlDoc.getRootElement();

        // Simplify from role.
        fromRole = new PartnerRoleDescription(
                root.element("fromRole").
                element("PartnerRoleDescription"));

        // Simplify non-repudiation information
        Element nonRepudiationElement =
            root.element("NonRepudiationInformation");
        if(nonRepudiationElement != null) {
            nonRepudiationInformation =
                new NonRepudiationInformation(nonRepudiationElement);
        }

        // Simplify the date/time stamp of acknowledged document.
        receivedDocumentDateTime = RosettanetUtil.parseDateTime(
                root.element("receivedDocumentDateTime").
                     element("DateTimeStamp").
                     getStringValue());

        // Simplify the identifier of acknowledged document.
        receivedDocumentIdentifier = root.element("receivedDocumentIdentifier").
                                          element("ProprietaryDocumentIdentifier").
                                          getStringValue();

        // Simplify the date/time stamp of this document.
        thisMessageDateTime = RosettanetUtil.parseDateTime(
                root.element("thisMessageDateTime").
                     element("DateTimeStamp").
                     getStringValue());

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
