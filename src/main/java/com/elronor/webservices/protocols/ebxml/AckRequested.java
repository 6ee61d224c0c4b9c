package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

/**
 * A AckRequested is an acknowledgement request.  It contains an id, version, actor, mustUnderstand, and signed flag.
 */
public class AckRequested extends AbstractEbxmlElement
{
  /**
   * The version
   */
  private String version;

  /**
   * The id
   */
  private String id;

  /**
   * True if the acknowledgement request should be signed.
   */
  private boolean signed;

  /**
   * The MustUnderstand flag
   */
  private boolean mustUnderstand      = true;

  /**
   * The actor (toPartyMSH)
   */
  private String  actor               = EbxmlConstants.SOAP_ACTOR_TOPARTY_MSH;

  /**
   * Creates a new AckRequested with the specified signed flag.
   * @param signed true if acknowledgement should be signed
   */
  public AckRequested(boolean signed)
  {
    // Null id and version go through the setters, which generate a fresh id and default the
    // version to 2.0.
    this(null, null);

    // Set after chaining, so the signed flag is the only value this constructor takes from the
    // caller.
    this.signed = signed;
  }

  /**
   * Creates a new AckRequested with the specified id and version<br>
   * @param id the id of the acknowledgement request
   * @param version the version
   */
  public AckRequested(String id, String version)
  {
    setId(id);
    setVersion(version);

    // Every AckRequested is named AckRequested in the eb namespace, whichever constructor is used.
    setElementName(SOAPName.create(EbxmlConstants.ACK_REQUESTED_ELEM,
                                   EbxmlConstants.EBXML_NAMESPACE));
  }

  /**
   * Gets the version of ebXML
   * @return the ebXML version
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * Sets the version of ebXML
   * @param value the ebXML version
   */
  public void setVersion(String value)
  {
    // A null or empty version falls back to 2.0, so the getter never returns null or an empty
    // string.
    if (value == null || value.length() == 0)
    {
      value = EbxmlConstants.EBXML_VERSION_2_0;
    }
    version = value;
  }

  /**
   * Gets the id of the acknowledgement request
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * Sets the id of the acknowledgement request
   * @param value the id
   */
  public void setId(String value)
  {
    // A null or empty id is replaced with a newly generated value, so each instance always has an
    // id.
    if (value == null || value.length() == 0)
    {
      value = MessageUtil.generateIDValue();
    }
    id = value;
  }

  public boolean getSOAPMustUnderstand()
  {
    return mustUnderstand;
  }

  public void setSOAPMustUnderstand(boolean value)
  {
    mustUnderstand = value;
  }

  public String getSOAPActor()
  {
    return actor;
  }

  public void setSOAPActor(String value)
  {
    // A null or empty actor restores the toPartyMSH default instead of clearing the field.
    if (value == null || value.length() == 0)
    {
      value = EbxmlConstants.SOAP_ACTOR_TOPARTY_MSH;
    }
    actor = value;
  }

  /**
   * Gets the signed flag
   * @return true if the acknowledgement request should be signed
   */
  public boolean getSigned()
  {
    return signed;
  }

  /**
   * Sets the signed flag
   * @param value true if the acknowledgement request should be signed
   */
  public void setSigned(boolean value)
  {
    signed = value;
  }

}
