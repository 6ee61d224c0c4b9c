package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

/**
 * A Acknowledgement contains an acknowledgement.  It contains an id,
 * version, actor, mustUnderstand, timestamp, refToMessageId, from party, and a list of references.
 */
public class Acknowledgment extends AbstractEbxmlElement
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
   * The MustUnderstand flag
   */
  private boolean mustUnderstand      = true;

  /**
   * The actor (toPartyMSH)
   */
  private String  actor               = EbxmlConstants.SOAP_ACTOR_TOPARTY_MSH;

  /**
   * The timestamp as a long
   */
  private long timeStamp = System.currentTimeMillis();

  /**
   * The reference to message identifier.  This is the id of the message that we
   * are sending this acknowledgement for
   */
  private String refToMessageId;

  /**
   * The Party that send the acknowledgement
   */
  private Party fromParty;

  /**
   * The list of references
   */
  private List references = new ArrayList();


  /**
   * The SOAPMessage on which we are responding to
   */
  private SOAPMessage ackRequest;

  /**
   * Creates a new Acknowledgment for the specified SOAPMessage request
   * @param ackRequest the SOAPMessage on which we are responding to
   */
  public Acknowledgment(SOAPMessage ackRequest)
  {
    // Chaining with nulls gives a generated id and version 2.0 before the request message is
    // stored.
    this(null, null);

    this.ackRequest = ackRequest;
  }

  /**
   * Creates a new Acknowledgment with the specified id and version<br>
   * @param id the id of the acknowledgement request
   * @param version the version
   */
  public Acknowledgment(String id, String version)
  {
    setId(id);
    setVersion(version);

    // The element name is fixed to Acknowledgment in the eb namespace for both constructors.
    setElementName(SOAPName.create(EbxmlConstants.ACKNOWLEDGMENT_ELEM,
                                   EbxmlConstants.EBXML_NAMESPACE));
  }

  /**
   * Null when the id and version constructor was used.
   */
  public SOAPMessage getAckRequest()
  {
    return ackRequest;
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
    // A null or empty id is replaced with a newly generated value, so the acknowledgment always
    // has an id.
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
    // A null or empty actor restores the toPartyMSH default rather than leaving the field unset.
    if (value == null || value.length() == 0)
    {
      value = EbxmlConstants.SOAP_ACTOR_TOPARTY_MSH;
    }
    actor = value;
  }

  /**
   * Sets the timestamp of the acknowledgement
   * @param value the timestamp of the ackowledgement
   */
  public void setTimestamp(long value)
  {
    // Overrides the creation time captured when the object was built. The value is in epoch
    // milliseconds, the same unit as System.currentTimeMillis.
    timeStamp = value;
  }

  /**
   * Gets the timestamp of the acknowledgement
   * @return the timestamp of the ackowledgement
   */
  public long getTimestamp()
  {
    return timeStamp;
  }

  /**
   * Gets the message id that we are sending this acknowledgement for
   * @return the message id that the acknowledgement refers to
   */
  public String getRefToMessageId()
  {
    return refToMessageId;
  }

  /**
   * Sets the message id that we are sending this acknowledgement for
   * @param value the message id that the acknowledgement refers to
   */
  public void setRefToMessageId(String value)
  {
    // Unlike id and version, no default is applied, so this may stay null.
    refToMessageId = value;
  }

  /**
   * Gets the party contained in the From element of the acknowledgement
   * @return the party contained in the From element of the acknowledgement
   */
  public Party getFrom()
  {
    return fromParty;
  }

  /**
   * Sets the party contained in the From element of the acknowledgement
   * @param value the party contained in the From element of the acknowledgement
   */
  public void setFrom(Party value)
  {
    // No default is applied; the From party stays null until it is set.
    fromParty = value;
  }

  /**
   * Adds the specified SOAPElement to a Reference element
   * @param element the SOAPElement to add as a reference
   */
  public void addReference(SOAPElement element)
  {
    // References keep insertion order. Duplicates and nulls are not rejected.
    references.add(element);
  }

  public Iterator getReferences()
  {
    // The iterator runs over the live list, so calling its remove() changes this acknowledgment's
    // references.
    return references.iterator();
  }

}
