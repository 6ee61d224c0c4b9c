package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.rosettanet.standards.HeaderElement;
import com.elronor.rosettanet.xml.SimpleXPath;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Identifies the action message that a signal answers. It holds the original ActionIdentity and
 * its tracking ID, both nested under ActionControl.
 */
public class InReplyTo implements HeaderElement
{
  public static final String ROOT_NAME = "inReplyTo";

  private ActionIdentity actionIdentity;
  private String messageTrackingId;

  public InReplyTo()
  { }

  public InReplyTo(Element element)
  {
    if (element == null)
    {
      throw new IllegalArgumentException("element cannot be null");
    }

    if (!element.getName().equals(ROOT_NAME))
    {
      throw new IllegalArgumentException("Cannot create InReplyTo from element " + element.getName());
    }

    // ActionControl and its ActionIdentity are mandatory
    final Element actionControlElem = element.element("ActionControl");
    if (actionControlElem == null)
    {
      throw new IllegalArgumentException("ActionControl must be present");
    }

    final Element actionIdentityElem = actionControlElem.element("ActionIdentity");
    if (actionIdentityElem == null)
    {
      throw new IllegalArgumentException("ActionIdentity must be present");
    }
    this.actionIdentity = new ActionIdentity(actionIdentityElem);

    // messageTrackingId is mandatory
    final Element messageTrackingIdElem = new SimpleXPath("messageTrackingID/InstanceIdentifier").
        selectNode(actionControlElem);
    // The tracking ID is read beneath ActionControl, not directly beneath inReplyTo, mirroring the
    // nesting in buildElement.
    if (messageTrackingIdElem == null)
    {
      throw new IllegalArgumentException("messageTrackingID/InstanceIdentifier must be present");
    }
    this.messageTrackingId = messageTrackingIdElem.getStringValue();
  }

  public ActionIdentity getActionIdentity()
  {
    return actionIdentity;
  }

  public void setActionIdentity(ActionIdentity actionIdentity)
  {
    this.actionIdentity = actionIdentity;
  }

  public String getMessageTrackingId()
  {
    return messageTrackingId;
  }

  public void setMessageTrackingId(String messageTrackingId)
  {
    this.messageTrackingId = messageTrackingId;
  }

  /**
   * actionIdentity must be set first, because the default constructor leaves it null.
   */
  public Element buildElement()
  {
    Element inReplyTo = DocumentFactory.getInstance().createElement(ROOT_NAME);

    Element actionControl = inReplyTo.addElement("ActionControl");
    actionControl.add(actionIdentity.buildElement());

    actionControl.addElement("messageTrackingID").addElement("InstanceIdentifier")
        .setText(messageTrackingId);

    return inReplyTo;
  }

  /**
   * Sets the metadata specific to the InReplyTo message <UL>
   * <LI>InReplyToActionCode -- The action identity this message is in reply to.
   * <LI>InReplyToTrackingId -- The tracking identifier of the message this message is in reply to.
   * </UL>
   * @param message the message to populate
   */
  public void populateMessage(Message message)
  {
    // Also requires a non-null actionIdentity.
    message.setMetadata("InReplyToActionCode", getActionIdentity().getGlobalBusinessActionCode());
    message.setMetadata("InReplyToTrackingId", getMessageTrackingId());
  }

  /**
   * Retrieves the message referred to in the InReplyTo portion of a signal. This method will first attempt to find
   * the original undelivered message with the same tracking id and then any message with the tracking id.
   * @return Message or null if one cannot be found.
   */
  public Message getInReplyToMessage()
  {
    // An undelivered original under these protocol strings is preferred. Only when none exists is
    // any message with the same tracking ID used.
    PackagedMessageState packagedState =
        PackagedMessageState.findOriginalUndeliveredMessage(messageTrackingId, "RosettaNet_2_0", "1.0");

    if (packagedState == null)
    {
      packagedState = PackagedMessageState.find(messageTrackingId);
    }

    // Null when neither lookup finds a message.
    return (packagedState == null ? null : packagedState.getMessage());
  }
}
