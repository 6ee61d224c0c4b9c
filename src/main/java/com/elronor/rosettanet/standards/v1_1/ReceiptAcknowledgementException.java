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
 * Represents the ReceiptAcknowledgementException document specified in RosettaNet
 * legacy message guidelines.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_CLASS_NOT_EXCEPTION", justification = "It is an RNIF exception")
public class ReceiptAcknowledgementException extends RnifDocument
{
    /**
     * Every field stays null until set or parsed; nothing here supplies defaults.
     */
    private PartnerRoleDescription fromRole;
    private String reason;
    private Calendar receivedDocumentDateTime;
    private String receivedDocumentIdentifier;
    private Calendar thisMessageDateTime;
    private String thisMessageIdentifier;
    private PartnerRoleDescription toRole;

    /**
     * Creates a blank document object.
     */
    public ReceiptAcknowledgementException()
    {
        super();
    }
    
    /**
     * Parses the provided XML file into a new ReceiptAcknowledgementException object.
     *
     * @param xml An object wrapping the RosettaNet XML document being parsed.
     * @throws DocumentException Occurs when the XML data cannot be parsed.
     * @throws GuidelineValidationException Occurs when the XML does not appear to
     * be a valid document or the document contains other specific errors.
     */
    public ReceiptAcknowledgementException(VirtualData xml) throws 
        DocumentException, GuidelineValidationException
    {
        super(xml);
    }
    
    /**
     * Parses the provided XML file into a new ReceiptAcknowledgementException 
     * object, optionally performing strict document validation.
     *
     * @param xml An object wrapping the RosettaNet XML document being parsed.
     * @param useGuideline Indiciate whether strict document validation is
     * required.
     * @throws DocumentException Occurs when the XML data cannot be parsed.
     * @throws GuidelineValidationException Occurs when the XML does not appear to
     * be a valid document or the document contains other specific errors.
     */
    public ReceiptAcknowledgementException(VirtualData xml, boolean useGuideline)
        throws DocumentException, GuidelineValidationException
    {
        super(xml, useGuideline);
    }
    
    public PartnerRoleDescription getFromRole()
    {
        return fromRole;
    }

    public void setFromRole(PartnerRoleDescription fromRole)
    {
        this.fromRole = fromRole;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public Calendar getReceivedDocumentDateTime()
    {
        return receivedDocumentDateTime;
    }

    public void setReceivedDocumentDateTime(Calendar receivedDocumentDateTime)
    {
        this.receivedDocumentDateTime = receivedDocumentDateTime;
    }

    public String getReceivedDocumentIdentifier()
    {
        return receivedDocumentIdentifier;
    }

    public void setReceivedDocumentIdentifier(String receivedDocumentIdentifier)
    {
        this.receivedDocumentIdentifier = receivedDocumentIdentifier;
    }

    public Calendar getThisMessageDateTime()
    {
        return thisMessageDateTime;
    }

    public void setThisMessageDateTime(Calendar thisMessageDateTime)
    {
        this.thisMessageDateTime = thisMessageDateTime;
    }

    public String getThisMessageIdentifier()
    {
        return thisMessageIdentifier;
    }

    public void setThisMessageIdentifier(String thisMessageIdentifier)
    {
        this.thisMessageIdentifier = thisMessageIdentifier;
    }

    public PartnerRoleDescription getToRole()
    {
        return toRole;
    }

    public void setToRole(PartnerRoleDescription toRole)
    {
        this.toRole = toRole;
    }

    @Override
    protected Document buildDocument()
    {
        // Create document and add DOCTYPE.
        Document doc = DocumentFactory.getInstance().createDocument();
        // The DOCTYPE is built once here and is independent of the fields, so every built document
        // carries the same declaration whatever values are set.
        doc.setDocType(DocumentFactory.getInstance().createDocType(
            "ReceiptAcknowledgementException", "", "AcceptanceAcknowledgementMessageGuideline.dtd"));
        
        // Add root element.
        Element root = doc.addElement("ReceiptAcknowledgementException");
        // fromRole and toRole are dereferenced without a check, so both must be set (by the
        // setters or by parsing) before building; the blank constructor leaves them null and this
        // line then throws NullPointerException.
        root.addElement("fromRole").add(fromRole.buildElement());
        root.addElement("reason").addElement("FreeFormText").setText(reason);
        root.addElement("receivedDocumentDateTime").addElement("DateTimeStamp").setText(
            RosettanetUtil.formatDateTime(receivedDocumentDateTime));
        root.addElement("receivedDocumentIdentifier").addElement(
            "ProprietaryDocumentIdentifier").setText(receivedDocumentIdentifier);
        root.addElement("thisMessageDateTime").addElement("DateTimeStamp").setText(
            RosettanetUtil.formatDateTime(thisMessageDateTime));
        root.addElement("thisMessageIdentifier").addElement(
            "ProprietaryMessageIdentifier").setText(thisMessageIdentifier);
        root.addElement("toRole").add(toRole.buildElement());
        
        return doc;
    }

    /**
     * Reads exactly the element paths that buildDocument writes. dom4j's element() returns null
     * for a missing child, so any absent wrapper or inner element fails here with
     * NullPointerException, not a guideline error.
     */
    protected void initialize(Document xmlDoc)
    {
        Element root = xmlDoc.getRootElement();
        fromRole = new PartnerRoleDescription(
            root.element("fromRole").element("PartnerRoleDescription"));
        // getStringValue concatenates all descendant text, so nested markup inside FreeFormText is
        // flattened into one string.
        reason = root.element("reason").element("FreeFormText").getStringValue();
        receivedDocumentDateTime = RosettanetUtil.parseDateTime(
            root.element("receivedDocumentDateTime").element("DateTimeStamp").getStringValue());
        receivedDocumentIdentifier = root.element(
            "receivedDocumentIdentifier").element("ProprietaryDocumentIdentifier")
            .getStringValue();
        thisMessageDateTime = RosettanetUtil.parseDateTime(root.element("thisMessageDateTime")
            .element("DateTimeStamp").getStringValue());
        thisMessageIdentifier = root.element("thisMessageIdentifier").element(
            "ProprietaryMessageIdentifier").getStringValue();
        toRole = new PartnerRoleDescription(
            root.element("toRole").element("PartnerRoleDescription"));
    }

}
