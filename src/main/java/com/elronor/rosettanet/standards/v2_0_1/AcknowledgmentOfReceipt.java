/*
 * Models a receipt acknowledgment as an RnifDocument that carries at most one original message
 * digest. buildDocument writes a ReceiptAcknowledgment document with its DTD doctype and nests the
 * digest under NonRepudiationInformation/OriginalMessageDigest, and initialize reads that same
 * path back, so a non-blank digest survives a build-then-parse round trip.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import com.dalrolia.util.StringUtil;
import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.rosettanet.xml.SimpleXPath;
import com.elronor.util.VirtualData;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * ELEMENTS
 * ReceiptAcknowledgment
 *      NonRepudiationInformation
 */
public class AcknowledgmentOfReceipt extends RnifDocument
{
  /**
   * Stays null when the parsed document has no OriginalMessageDigest element.
   */
  private String originalMessageDigest;

  public AcknowledgmentOfReceipt()
  { }

  public AcknowledgmentOfReceipt(VirtualData xml) throws DocumentException, GuidelineValidationException
  {
    super(xml);
  }

  public String getOriginalMessageDigest()
  {
    return originalMessageDigest;
  }

  public void setOriginalMessageDigest(String originalMessageDigest)
  {
    this.originalMessageDigest = originalMessageDigest;
  }

  protected Document buildDocument()
  {
    Document doc = DocumentFactory.getInstance().createDocument();
    doc.setDocType(DocumentFactory.getInstance().createDocType(
        "ReceiptAcknowledgment", "", "AcknowledgmentOfReceipt_MS_V02_00.dtd"));

    Element rootElement = doc.addElement("ReceiptAcknowledgment");

    // A null, empty or blank digest causes the whole NonRepudiationInformation element to be
    // omitted rather than written empty.
    if (!StringUtil.isNullEmptyOrBlank(originalMessageDigest))
    {
      rootElement.addElement("NonRepudiationInformation").addElement("OriginalMessageDigest")
          .setText(originalMessageDigest);
    }

    return doc;
  }

  protected void initialize(Document xmlDoc)
  {
    SimpleXPath xPath = new SimpleXPath("NonRepudiationInformation/OriginalMessageDigest");
    Element digestElem = xPath.selectNode(xmlDoc.getRootElement());
    // When the path is absent the field is left as it was and is not cleared.
    if (digestElem != null)
    {
      originalMessageDigest = digestElem.getStringValue();
    }
  }
}
