package com.elronor.rosettanet.standards.v2_0_1;

import com.dalrolia.util.StringUtil;
import com.elronor.rosettanet.standards.HeaderElement;
import com.elronor.rosettanet.xml.SimpleXPath;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class representing a RosettaNet PartnerIdentification element.
 */
public class PartnerIdentification
  implements HeaderElement
{

  /**
   * Name for the root element of this object.
   */
  static public final String ROOT_NAME = "PartnerIdentification";

  /**
   * GlobalBusinessIdentifier element.
   */
  private String globalBusinessIdentifier;

  /**
   * Optional location ID of the partner.
   */
  private String locationId;

  /**
   * Constructor for PartnerIdentification.
   */
  public PartnerIdentification()
  {
  }

  /**
   * Constructor for PartnerIdentification.
   * @param idElement PartnerIdentification element.
   */
  public PartnerIdentification(final Element idElement)
  {
    // Null and wrongly named elements are rejected first, so a parsed instance always comes from a
    // PartnerIdentification element.
    if(idElement == null)
    {
      throw new IllegalArgumentException("idElement cannot be null");
    }
    if(!idElement.getName().equals(ROOT_NAME))
    {
      throw new IllegalArgumentException(
        "Cannot create PartnerIdentification from " + idElement.getName());
    }

    // GlobalBusinessIdentifier
    final Element globalBusinesIdElem =
      idElement.element("GlobalBusinessIdentifier");
    // GlobalBusinessIdentifier is required. A missing one fails the parse instead of leaving the
    // field null.
    if(globalBusinesIdElem == null)
    {
      throw new IllegalArgumentException(
        "GlobalBusinessIdentifier must be present");
    }
    globalBusinessIdentifier = globalBusinesIdElem.getStringValue();

    // Location ID (optional)
    final Element locationIdElem =
      new SimpleXPath("locationID/Value").selectNode(idElement);
    // locationID/Value is optional. When it is absent the field stays null, and buildElement then
    // leaves locationID out.
    if(locationIdElem != null)
    {
      locationId = locationIdElem.getStringValue();
    }
  }

  /**
   * Get the global business identifier.
   * @return Global business identifier.
   */
  public String getGlobalBusinessIdentifier()
  {
    return(globalBusinessIdentifier);
  }

  /**
   * Set the global business identifier.
   * @param globalBusinessIdentifier Global business identifier.
   */
  public void setGlobalBusinessIdentifier(
    final String globalBusinessIdentifier)
  {
    this.globalBusinessIdentifier = globalBusinessIdentifier;
  }

  /**
   * Get the location ID.
   * @return Location ID.
   */
  public String getLocationId()
  {
    return(locationId);
  }

  /**
   * Set the location ID.
   * @param locationId Location ID.
   */
  public void setLocationId(final String locationId)
  {
    this.locationId = locationId;
  }

  /**
   * Build the element.
   * @return The PartnerIdentification element.
   */
  @Override
  public Element buildElement()
  {
    // The domain is always written as DUNS, whatever identifier is held. The parsing constructor
    // does not read the domain back.
    final Element idElement =
      DocumentFactory.getInstance().createElement(ROOT_NAME);

    // Domain
    idElement
      .addElement("domain")
      .addElement("FreeFormText")
      .setText("DUNS");

    // GlobalBusinessIdentifier
    idElement
      .addElement("GlobalBusinessIdentifier")
      .setText(globalBusinessIdentifier);

    // A null, empty or blank location ID produces no locationID element, so a blank value read in
    // is dropped on rebuild.
    if(!StringUtil.isNullEmptyOrBlank(locationId))
    {
      // LocationId
      idElement
        .addElement("locationID")
        .addElement("Value")
        .setText(locationId);
    }

    return(idElement);
  }
}
