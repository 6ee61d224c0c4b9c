/*
 * Models the Exception document that reports a failure: an error classification code, a free-text
 * description, an optional offending component and an exception type code. buildDocument nests the
 * first three under ExceptionDescription and adds GlobalExceptionTypeCode after that block.
 * initialize reads the same paths and throws IllegalArgumentException for any mandatory one that
 * is missing. getRejectedReason joins the values into a single line of text. The string constants
 * provide ready values for the component and type fields, but nothing in this class requires them.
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
 *  Exception
 *      ExceptionDescription
 *      GlobalExceptionTypeCode (ieExceptionAction)
 */
public class ExceptionContent extends RnifDocument
{
  /**
   * Candidate values for offendingMessageComponent, which is written as
   * GlobalMessageComponentCode.
   */
  public static final String PREAMBLE = "Preamble";
  public static final String DELIVERY_HEADER = "DeliveryHeader";
  public static final String SERVICE_HEADER = "ServiceHeader";
  public static final String SERVICE_CONTENT = "ServiceContent";
  public static final String ATTACHMENT = "Attachment";

  /**
   * Candidate values for exceptionTypeCode.
   */
  public static final String GENERAL_EXCEPTION = "General Exception";
  public static final String RECEIPT_ACKNOWLEDGMENT_EXCEPTION = "Receipt Acknowledgment Exception";

  // Fields
  private String offendingMessageComponent;
  private String exceptionTypeCode;  // see ieExceptionAction
  private String errorClassification;
  private String errorDescription;

  public ExceptionContent()
  { }

  public ExceptionContent(VirtualData xml) throws DocumentException, GuidelineValidationException
  {
    super(xml);
  }

  /**
   * Same as the one-argument constructor, but also forwards useGuideline to the RnifDocument
   * constructor.
   */
  public ExceptionContent(VirtualData xml, boolean useGuideline) throws DocumentException,
      GuidelineValidationException
  {
    super(xml, useGuideline);
  }

  /**
   * Builds "type: classification: description" and appends " in component" when a component is
   * set. For example, type "General Exception", classification "C1", description "Bad field" and
   * component "ServiceContent" give "General Exception: C1: Bad field in ServiceContent". A null
   * field appears as the text "null", because StringBuffer.append writes null that way.
   */
  public String getRejectedReason()
  {
    // Combines all of the exception information into a single reason
    StringBuffer buff = new StringBuffer();
    buff.append(this.exceptionTypeCode);
    buff.append(": ");
    buff.append(this.errorClassification);
    buff.append(": ");
    buff.append(this.errorDescription);

    // Only null is checked here, so an empty component still adds a trailing " in ".
    // buildDocument, by contrast, omits blank components.
    if (offendingMessageComponent != null)
    {
      buff.append(" in ");
      buff.append(offendingMessageComponent);
    }

    return buff.toString();
  }

  public String getOffendingMessageComponent()
  {
    return offendingMessageComponent;
  }

  public void setOffendingMessageComponent(String offendingMessageComponent)
  {
    this.offendingMessageComponent = offendingMessageComponent;
  }

  public String getErrorDescription()
  {
    return errorDescription;
  }

  public void setErrorDescription(String errorDescription)
  {
    this.errorDescription = errorDescription;
  }

  public String getExceptionTypeCode()
  {
    return exceptionTypeCode;
  }

  public void setExceptionTypeCode(String exceptionTypeCode)
  {
    this.exceptionTypeCode = exceptionTypeCode;
  }

  public String getErrorClassification()
  {
    return errorClassification;
  }

  public void setErrorClassification(String errorClassification)
  {
    this.errorClassification = errorClassification;
  }

  /**
   * Specify what this object looks like as XML.
   *
   * @returns Document the XML Exception object.
   */
  protected Document buildDocument()
  {
    Document doc = DocumentFactory.getInstance().createDocument();

    /**
     * Add the DocType node. The doctype looks like: <!DOCTYPE Exception PUBLIC "" "Exception_MS_V02_00.dtd">
     */
    doc.setDocType(DocumentFactory.getInstance().createDocType(
        "Exception", "", "Exception_MS_V02_00.dtd"));

    Element rootElement = doc.addElement("Exception");

    // Inside ExceptionDescription the order is classification, description, then the optional
    // component. The type code follows the whole description block.
    Element descriptionElement = rootElement.addElement("ExceptionDescription");

    Element errorClassificationElement = descriptionElement.addElement("errorClassification");
    errorClassificationElement.addElement("GlobalMessageExceptionCode").setText(this.errorClassification);

    Element errorDescriptionElement = descriptionElement.addElement("errorDescription");
    errorDescriptionElement.addElement("FreeFormText").setText(this.errorDescription);

    // Null, empty or blank components are omitted entirely.
    if (!StringUtil.isNullEmptyOrBlank(offendingMessageComponent))
    {
      descriptionElement.addElement("offendingMessageComponent")
          .addElement("GlobalMessageComponentCode").setText(offendingMessageComponent);
    }

    rootElement.addElement("GlobalExceptionTypeCode").setText(this.exceptionTypeCode);

    return doc;
  }

  /**
   * Initialize this object.
   *
   * @param xmlDoc
   *          Exception in XML form.
   */
  protected void initialize(Document xmlDoc)
  {
    final Element rootElement = xmlDoc.getRootElement();

    // ExceptionDescription is mandatory
    final Element exceptionDescriptionElem = rootElement.element("ExceptionDescription");
    // The three description paths below are resolved relative to this element, so they must sit
    // inside ExceptionDescription, not directly under the root.
    if (exceptionDescriptionElem == null)
    {
      throw new IllegalArgumentException("ExceptionDescription must be present");
    }

    // errorClassification/GlobalMessageExceptionCode is mandatory
    final Element exceptionElem = new SimpleXPath("errorClassification/GlobalMessageExceptionCode").
        selectNode(exceptionDescriptionElem);
    if (exceptionElem == null)
    {
      throw new IllegalArgumentException("GlobalMessageExceptionCode must be present");
    }
    this.errorClassification = exceptionElem.getStringValue();

    // errorDescription/FreeFormText is mandatory  
    final Element errorDescriptionElem = new SimpleXPath("errorDescription/FreeFormText").
        selectNode(exceptionDescriptionElem);
    if (errorDescriptionElem == null)
    {
      throw new IllegalArgumentException("errorDescription must be present");
    }
    this.errorDescription = errorDescriptionElem.getStringValue();

    // offendingMessageComponent/GlobalMessageComponentCode  is optional
    final Element componentElem = new SimpleXPath("offendingMessageComponent/GlobalMessageComponentCode").
        selectNode(exceptionDescriptionElem);
    // When the component is absent, the field is left as it was and is not cleared.
    if (componentElem != null)
    {
      this.offendingMessageComponent = componentElem.getStringValue();
    }

    // GlobalExceptionTypeCode  is mandatory
    final Element typeCodeElem = new SimpleXPath("GlobalExceptionTypeCode").
        selectNode(rootElement);
    // GlobalExceptionTypeCode is looked up directly under the root, as a sibling of
    // ExceptionDescription.
    if (typeCodeElem == null)
    {
      throw new IllegalArgumentException("GlobalExceptionTypeCode must be present");
    }
    this.exceptionTypeCode = typeCodeElem.getStringValue();
  }
}
