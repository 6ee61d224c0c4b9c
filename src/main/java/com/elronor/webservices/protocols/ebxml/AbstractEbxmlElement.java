package com.elronor.webservices.protocols.ebxml;

import javax.xml.soap.Name;

/**
 * The base class for all ebXML elements
 */
public abstract class AbstractEbxmlElement
{
  /**
   * The name for the XML element
   */
  private Name   elementName;

  public Name getElementName()
  {
    return elementName;
  }

  /**
   * Package-private, so only classes in this package can set the element's qualified name.
   */
  void setElementName(Name elementName)
  {
    this.elementName = elementName;
  }
}
