package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.name.SOAPName;

/**
 * A Description is .. text, plain and simple.  It has a language and a value
 */
public class Description extends AbstractEbxmlElement
{
  private String lang;
  private String text;

  /**
   * Neither argument is checked or defaulted, so either may be null.
   */
  public Description(String lang, String text)
  {
    this.lang = lang;
    this.text = text;

    setElementName(SOAPName.create(EbxmlConstants.DESCRIPTION_ELEM,
                                   EbxmlConstants.EBXML_NAMESPACE));
  }


  /**
   * Sets the error description
   * @param text the specified text as a string
   */
  public void setDescription(String text)
  {
    // Only the text can change after construction; the language is fixed.
    this.text = text;
  }

  /**
   * Gets the error description
   * @return the specified text as a string
   */
  public String getDescription()
  {
    return text;
  }

  /**
   * Gets the language string
   * @return the language
   */
  public String getLang()
  {
    return lang;
  }

}
