package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.util.VirtualData;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentType;
import org.dom4j.Element;

/**
 * Represents a RosettaNet version 2.0 preamble.
 */
public class Preamble
  extends RnifDocument
{
  /**
   * Constructor for Preamble.
   */
  public Preamble()
  {
    super();
  }

  /**
   * Constructor for Preamble.
   * @param xml Document to initialize from.
   * @exception DocumentException If the document is not well-formed.
   * @exception GuidelineValidationException If the document does
   * not match the guideline.
   */
  public Preamble(final VirtualData xml)
    throws
      DocumentException,
      GuidelineValidationException
  {
    super(xml);
  }

  /**
   * The output never varies: every build writes the RosettaNet standard name and version V02.00,
   * with no per-instance fields.
   */
  @Override
  protected Document buildDocument()
  {
    // Create XML document
    final Document doc = DocumentFactory.getInstance().createDocument();

    // Only the system ID is set on the doctype; the public ID is passed as an empty string.
    DocumentType docType = DocumentFactory.getInstance().createDocType("Preamble", "", "Preamble_MS_V02_00.dtd");
    doc.setDocType(docType);

    // Add preamble
    final Element preamble = doc.addElement("Preamble");

    // Build elements
    buildStandard(preamble);
    // Elements are appended in call order, so standardName must be built before standardVersion.
    buildVersion(preamble);

    return(doc);
  }

  /**
   * Parsing keeps nothing, so content read from a preamble is not carried into a later build.
   */
  @Override
  protected void initialize(final Document xmlDoc)
  {
    // No fields are kept
  }

  /**
   * Set the standard name (RosettaNet) and administration policy
   * (RosettaNet).
   * @param preamble Parent of this element.
   */
  private void buildStandard(final Element preamble)
  {
    Element standard = preamble.addElement("standardName");
    Element authCode = standard.addElement("GlobalAdministeringAuthorityCode");
    authCode.setText("RosettaNet");
  }

  /**
   * Set the preamble version (V02.00).
   * @param preamble Parent of this element.
   */
  private void buildVersion(final Element preamble)
  {
    Element version = preamble.addElement("standardVersion");
    Element versionId = version.addElement("VersionIdentifier");
    versionId.setText("V02.00");
  }

}
