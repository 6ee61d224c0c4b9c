/*
 * Represents an attachment header entry, mapping between an Attachment element and three strings:
 * an optional description, a required MIME type qualifier code and a required resource identifier.
 * The Element constructor validates the element name and the required children, throwing
 * IllegalArgumentException on the first problem. buildElement emits the children in the same order
 * they are read: description, qualifier code, then URI.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.rosettanet.standards.HeaderElement;
import com.elronor.rosettanet.xml.SimpleXPath;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Attachment implements HeaderElement
{
  public static final String ROOT_NAME = "Attachment";

  private String description;
  private String globalMimeTypeQualifierCode;
  private String uri;

  public Attachment()
  { }

  /**
   * Checks run in order: null element, wrong name, missing qualifier code, missing URI. The
   * description is optional and stays null when absent.
   */
  public Attachment(Element element)
  {
    if (element == null)
    {
      throw new IllegalArgumentException("element cannot be null");
    }

    if (!element.getName().equals(ROOT_NAME))
    {
      throw new IllegalArgumentException("Cannot create Attachment from element " + element.getName());
    }

    Element descriptionElem = new SimpleXPath("description/FreeFormText").selectNode(element);
    if (descriptionElem != null)
    {
      this.description = descriptionElem.getStringValue();
    }

    Element globalMimeTypeElem = element.element("GlobalMimeTypeQualifierCode");
    if (globalMimeTypeElem == null)
    {
      throw new IllegalArgumentException("GlobalMimeTypeQualiferCode must be present");
    }
    this.globalMimeTypeQualifierCode = globalMimeTypeElem.getStringValue();

    Element uriElem = element.element("UniversalResourceIdentifier");
    if (uriElem == null)
    {
      throw new IllegalArgumentException("UniversalResourceIdentifier must be present");
    }
    // getText returns only this element's own text, while the other fields use getStringValue,
    // which also gathers text from any child elements.
    this.uri = uriElem.getText();
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getGlobalMimeTypeQualifierCode()
  {
    return globalMimeTypeQualifierCode;
  }

  public void setGlobalMimeTypeQualifierCode(String globalMimeTypeQualifierCode)
  {
    this.globalMimeTypeQualifierCode = globalMimeTypeQualifierCode;
  }

  public String getUri()
  {
    return uri;
  }

  public void setUri(String uri)
  {
    this.uri = uri;
  }

  public Element buildElement()
  {
    Element element = DocumentFactory.getInstance().createElement(ROOT_NAME);

    // Only a null description is skipped here; an empty string still produces an empty
    // description/FreeFormText pair.
    if (this.description != null)
    {
      element.addElement("description")
          .addElement("FreeFormText").setText(description);
    }

    element.addElement("GlobalMimeTypeQualifierCode").setText(globalMimeTypeQualifierCode);

    element.addElement("UniversalResourceIdentifier").setText(uri);

    return element;
  }
}
