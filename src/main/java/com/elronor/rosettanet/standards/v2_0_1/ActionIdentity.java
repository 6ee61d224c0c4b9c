/*
 * Holds the identity of a business action and converts it between an ActionIdentity element and
 * plain fields. The Element constructor parses the required action code and the optional message
 * standard and version. buildElement writes them back in the same nested layout, and
 * processMessage copies them onto a Message as metadata. Optional parts that are absent from the
 * XML stay null and are then also left out of the built element.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.collaboration.Message;
import com.elronor.rosettanet.xml.SimpleXPath;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * ELEMENTS
 *  ActionIdentity
 *      GlobalBusinessActionCode (ieAction)
 *      messageStandard (ieServiceContentStandard)
 *      standardVersion (ieServiceContentStandardVersion)
 */
public class ActionIdentity implements Identity
{
  /**
   * This element name is checked by the parsing constructor and is also used by IdentityFactory to
   * route ActionIdentity elements here.
   */
  public static final String ROOT_NAME = "ActionIdentity";

  private String globalBusinessActionCode;
  private String messageStandard;
  private String standardVersion;

  public ActionIdentity()
  { }

  /**
   * Throws IllegalArgumentException for an element with any other name or one lacking
   * GlobalBusinessActionCode. messageStandard and standardVersion are read from their FreeFormText
   * and VersionIdentifier children only when those are present.
   */
  public ActionIdentity(Element element)
  {
    if (!element.getName().equals(ROOT_NAME))
    {
      throw new IllegalArgumentException("Cannot create ActionIdentity from element " + element.getName());
    }

    Element actionCodeElem = element.element("GlobalBusinessActionCode");
    if (actionCodeElem == null)
    {
      throw new IllegalArgumentException("GlobalBusinessActionCode must be present");
    }
    this.globalBusinessActionCode = actionCodeElem.getStringValue();

    Element messageStandardElem = new SimpleXPath("messageStandard/FreeFormText").selectNode(element);
    if (messageStandardElem != null)
    {
      this.messageStandard = messageStandardElem.getStringValue();
    }

    Element standardVersionElem = new SimpleXPath("standardVersion/VersionIdentifier").selectNode(element);
    if (standardVersionElem != null)
    {
      this.standardVersion = standardVersionElem.getStringValue();
    }
  }

  public String getGlobalBusinessActionCode()
  {
    return globalBusinessActionCode;
  }

  public void setGlobalBusinessActionCode(String globalBusinessActionCode)
  {
    this.globalBusinessActionCode = globalBusinessActionCode;
  }

  public String getMessageStandard()
  {
    return messageStandard;
  }

  public void setMessageStandard(String messageStandard)
  {
    this.messageStandard = messageStandard;
  }

  public String getStandardVersion()
  {
    return standardVersion;
  }

  public void setStandardVersion(String standardVersion)
  {
    this.standardVersion = standardVersion;
  }

  public Element buildElement()
  {
    Element element = DocumentFactory.getInstance().createElement(ROOT_NAME);

    // The action code is written unconditionally, unlike the two optional parts below, which are
    // skipped when null.
    element.addElement("GlobalBusinessActionCode").setText(globalBusinessActionCode);

    if (this.messageStandard != null)
    {
      element.addElement("messageStandard")
          .addElement("FreeFormText").setText(messageStandard);
    }

    if (this.standardVersion != null)
    {
      element.addElement("standardVersion")
          .addElement("VersionIdentifier").setText(standardVersion);
    }

    return element;
  }

  public void processMessage(Message message)
  {
    // Common metadata items
    message.setType(1);
    // The two service-content values may be null when they were absent from the parsed element.
    message.setMetadata("DocumentType", "Action");
    message.setMetadata("GlobalBusinessActionCode", getGlobalBusinessActionCode());
    message.setMetadata("ServiceContentMessageStandard", getMessageStandard());
    message.setMetadata("ServiceContentStandardVersion", getStandardVersion());
  }
}
