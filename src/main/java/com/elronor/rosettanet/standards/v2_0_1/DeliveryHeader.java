/*
 * Models the DeliveryHeader routing document as an RnifDocument holding a secure-transport flag, a
 * message timestamp, sender and receiver partner identifications, and a tracking id. buildDocument
 * writes all five parts under the DeliveryHeader DTD doctype. initialize parses them back and
 * throws IllegalArgumentException for the first mandatory part that is missing. Sender and
 * receiver ids and locations are not stored directly but are forwarded to the two
 * PartnerIdentification objects, whose buildElement output becomes the identification sections.
 * Timestamps pass through RosettanetUtil in both directions, so the text format is defined in one
 * place.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.rosettanet.xml.SimpleXPath;
import com.elronor.util.VirtualData;

import java.util.Calendar;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * ELEMENTS
 *  DeliveryHeader
 *      isSecureTransportRequired (ieSecurityIsRequired)
 *      messageDateTime (ieMsgTimeStamp)
 *      messageReceiverIdentification (ieToRole)
 *        PartnerIdentification
 *          GlobalBusinessIdentifier (ieToPartner)
 *          PartnerLocationIdentifier (ieToLocation)
 *      messageSenderIdentification (ieFromRole)
 *        PartnerIdentification
 *          GlobalBusinessIdentifier (ieFromPartner)
 *          PartnerLocationIdentifier (ieFromLocation)
 *      messageTrackingID
 *        InstanceIdentifier (ieMsgTrackinId)
 */
public class DeliveryHeader extends RnifDocument
{
  // Fields
  private boolean isSecureTransportRequired;
  /**
   * Formatted with RosettanetUtil.formatDateTime on build and parsed with
   * RosettanetUtil.parseDateTime on initialize.
   */
  private Calendar messageDateTime;
  private String messageTrackingId;

  /**
   * Backs the sender id and location accessors. The default constructor creates it, and initialize
   * replaces it with one parsed from messageSenderIdentification.
   */
  private PartnerIdentification senderPartnerIdentification;
  private PartnerIdentification receiverPartnerIdentification;
  
  /**
   * DeliveryHeader Default constructor.
   */
  public DeliveryHeader()
  {
    // Create the partner identifications up front so the sender and receiver
    // setters can be used.
    this.senderPartnerIdentification = new PartnerIdentification();
    this.receiverPartnerIdentification = new PartnerIdentification();

  }

  /**
   * DeliveryHeader constructor.
   *
   * @param xml
   *          the xml data
   */
  public DeliveryHeader(VirtualData xml) throws DocumentException, GuidelineValidationException
  {
    super(xml);
  }

  /**
   * The setters dereference the identification objects without a null check, so the field must be
   * non-null, as it is after the default constructor or after initialize.
   */
  public void setSenderId(String senderId)
  {
    senderPartnerIdentification.setGlobalBusinessIdentifier(senderId);
  }

  /**
   * The getters return null instead of failing when the identification object was never created.
   */
  public String getSenderId()
  {
    return (senderPartnerIdentification == null ? null : senderPartnerIdentification.getGlobalBusinessIdentifier());
  }

  public void setSenderLocationId(String senderLocationId)
  {
    senderPartnerIdentification.setLocationId(senderLocationId);
  }

  public String getSenderLocationId()
  {
    return (senderPartnerIdentification == null ? null : senderPartnerIdentification.getLocationId());
  }

  public void setReceiverId(String receiveId)
  {
    receiverPartnerIdentification.setGlobalBusinessIdentifier(receiveId);
  }

  public String getReceiverId()
  {
    return (receiverPartnerIdentification == null ? null :
        receiverPartnerIdentification.getGlobalBusinessIdentifier());
  }

  /**
   * Stores the location on the receiver identification; this is the setter counterpart of
   * getReceiverLocationId.
   */
  public void setReceiveLocationId(String receiverLocationId)
  {
    receiverPartnerIdentification.setLocationId(receiverLocationId);
  }

  public String getReceiverLocationId()
  {
    return (receiverPartnerIdentification == null ? null : receiverPartnerIdentification.getLocationId());
  }

  public boolean isSecureTransportRequired()
  {
    return this.isSecureTransportRequired;
  }

  public void setSecureTransportRequired(boolean secureTransportRequired)
  {
    this.isSecureTransportRequired = secureTransportRequired;
  }

  public Calendar getMessageDateTime()
  {
    return this.messageDateTime;
  }

  public void setMessageDateTime(Calendar messageDateTime)
  {
    this.messageDateTime = messageDateTime;
  }

  public String getMessageTrackingId()
  {
    return this.messageTrackingId;
  }

  public void setMessageTrackingId(String messageTrackingId)
  {
    this.messageTrackingId = messageTrackingId;
  }

  /**
   * Specify what this object looks like as XML.
   *
   * @returns Document the XML DeliveryHeader object.
   */
  protected Document buildDocument()
  {
    Document doc = DocumentFactory.getInstance().createDocument();

    /**
     * Add the DocType node. The doctype looks like: <!DOCTYPE DeliveryHeader PUBLIC "" "DeliveryHeader_MS_V02_00.dtd">
     */
    doc.setDocType(DocumentFactory.getInstance().createDocType(
        "DeliveryHeader", "", "DeliveryHeader_MS_V02_00.dtd"));

    Element deliveryHeader = doc.addElement("DeliveryHeader");

    // The boolean is written as the word "Yes" or "No". initialize maps only an exact "Yes" back
    // to true.
    deliveryHeader.addElement("isSecureTransportRequired")
        .addElement("AffirmationIndicator")
        .setText(isSecureTransportRequired ? "Yes" : "No");

    deliveryHeader.addElement("messageDateTime")
        .addElement("DateTimeStamp")
        .setText(RosettanetUtil.formatDateTime(this.messageDateTime));

    // The receiver is written before the sender, matching the element order in the class comment.
    // initialize selects each part by path, so the order in which it reads them does not depend on
    // this.
    deliveryHeader.addElement("messageReceiverIdentification")
        .add(this.receiverPartnerIdentification.buildElement());

    deliveryHeader.addElement("messageSenderIdentification")
        .add(this.senderPartnerIdentification.buildElement());

    deliveryHeader.addElement("messageTrackingID")
        .addElement("InstanceIdentifier").setText(messageTrackingId);

    return doc;
  }

  /**
   * Initialize this object.
   *
   * @param xmlDoc
   *          DeliveryHeader in XML form.
   */
  protected void initialize(Document xmlDoc)
  {
    // Each mandatory part is checked before use, so a missing part aborts initialization with
    // IllegalArgumentException and leaves the fields after it unset.
    final Element rootElement = xmlDoc.getRootElement();
    
    // isSecureTransportRequired is mandatory
    final Element secureTransportElem = new SimpleXPath("isSecureTransportRequired/AffirmationIndicator").
        selectNode(rootElement);
    if (secureTransportElem == null || secureTransportElem.getStringValue() == null)
    {
      throw new IllegalArgumentException("isSecureTransportRequired must be present");
    }
    // Any text other than exactly "Yes", for example "yes" or "No", yields false.
    this.isSecureTransportRequired = ("Yes".equals(secureTransportElem.getStringValue()));

    // messageDateTime is mandatory
    final Element messageDateTimeElem = new SimpleXPath("messageDateTime/DateTimeStamp").
        selectNode(rootElement);
    if (messageDateTimeElem == null || messageDateTimeElem.getStringValue() == null)
    {
      throw new IllegalArgumentException("messageDateTime must be present");
    }
    this.messageDateTime = RosettanetUtil.parseDateTime(messageDateTimeElem.getStringValue());

    // messageReceiverIdentification is mandatory
    final Element receiverIdElem = new SimpleXPath("messageReceiverIdentification/PartnerIdentification").
        selectNode(rootElement);
    if (receiverIdElem == null)
    {
      throw new IllegalArgumentException("messageReceiverIdentification/PartnerIdentification" +
          "must be present");
    }
    // Replaces any existing receiver identification with a new one built from the selected
    // element.
    this.receiverPartnerIdentification = new PartnerIdentification(receiverIdElem);

    // messageSenderIdentification is mandatory
    final Element senderIdElem = new SimpleXPath("messageSenderIdentification/PartnerIdentification").
        selectNode(rootElement);
    if (senderIdElem == null)
    {
      throw new IllegalArgumentException("messageSenderIdentification/PartnerIdentification must be present");
    }
    this.senderPartnerIdentification = new PartnerIdentification(senderIdElem);

    // messageTrackingID is mandatory
    final Element messageTrackingElem = new SimpleXPath("messageTrackingID/InstanceIdentifier").
        selectNode(rootElement);
    if (messageTrackingElem == null)
    {
      throw new IllegalArgumentException("messageTrackingID must be present");
    }
    // The tracking id only requires the element to exist; its text may be empty.
    this.messageTrackingId = messageTrackingElem.getStringValue();
  }
}
