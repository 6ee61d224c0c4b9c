package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.log4j.Logger;

/**
 * Abstract SOAP header entry. Subclasses supply the version-specific names and text forms of the
 * mustUnderstand, relay, actor and role attributes.
 */
public abstract class SOAPHeaderElementImpl extends SOAPElementImpl implements
    SOAPHeaderElement
{
  static Logger logger = Logger.getLogger ("com.elronor.webservices.soap.SOAPHeaderElementImpl");

  /**
   * These are unqualified fallback names, used when the attribute carries no namespace.
   */
  protected javax.xml.soap.Name actorNameNoNS = SOAPName.create ("actor");
  protected javax.xml.soap.Name roleNameNoNS = SOAPName.create ("role");

  protected SOAPHeaderElementImpl (SOAPDocumentImpl ownerDoc, Name name)
  {
    super (ownerDoc, name);
  }

  public boolean getMustUnderstand ()
  {
    String mu = getAttributeValue (getMustUnderstandName ());
    // A missing or blank version-specific value falls back to the SOAPConstants name. If both are
    // absent the result is false.
    if (StringUtil.isNullEmptyOrBlank (mu))
    {
      mu = getAttributeValue (SOAPConstants.MUST_UNDERSTAND_NAME);
    }
    if (mu != null)
    {
      return getMustUnderstandValue (mu);
    }
    return false;
  }

  public boolean getRelay ()
  {
    String relay = getAttributeValue (getRelayName ());
    // Unlike mustUnderstand, only a missing value falls back here; a blank value is passed to
    // getRelayValue.
    if (relay == null)
      relay = getAttributeValue (SOAPConstants.RELAY_NAME);
    if (relay != null)
      return getRelayValue (relay);
    return false;
  }

  public void setMustUnderstand (boolean mustUnderstand)
  {
    try
    {
      // The old attribute is removed first, so that the element ends up with only the new value.
      removeAttribute (getMustUnderstandName ());
      addAttribute (getMustUnderstandName (),
          getMustUnderstandTextValue (mustUnderstand));
    } catch (SOAPException e)
    {
      // This should not happen because are using the Name (instead of using a
      // String uri), and the mustUnderstand attribute can be added without
      // namespace confusion
      logger.debug ("setMustUnderstand caught ignorable SOAPException: "
          + e.getMessage ());
    }
  }

  public void setRelay (boolean relay)
  {
    try
    {
      removeAttribute (getRelayName ());
      addAttribute (getRelayName (), getRelayTextValue (relay));
    } catch (SOAPException e)
    {
      // This should not happen because are using the Name (instead of using a
      // String uri), and the relay attribute can be added without namespace
      // confusion
      logger.debug ("setRelay caught ignorable SOAPException: "
          + e.getMessage ());
    }
  }

  public String getActor ()
  {
    // The namespaced attribute wins; null is returned when neither form is present.
    String actor = getAttributeValue (getActorName ());
    if (actor == null)
      actor = getAttributeValue (actorNameNoNS);
    return actor;
  }

  public String getRole ()
  {
    String role = getAttributeValue (getRoleName ());
    if (role == null)
      role = getAttributeValue (roleNameNoNS);
    return role;
  }

  public void setActor (String actorUri)
  {
    try
    {
      removeAttribute (getActorName ());
      addAttribute (getActorName (), actorUri);
    } catch (SOAPException e)
    {
      // This should not happen because are using the Name (instead of using a
      // String uri), and the actor attribute can be added without namespace
      // confusion
      logger.debug ("setActor caught ignorable SOAPException: "
          + e.getMessage ());
    }
  }

  public void setRole (String roleUri)
  {
    try
    {
      removeAttribute (getRoleName ());
      addAttribute (getRoleName (), roleUri);
    } catch (SOAPException e)
    {
      // This should not happen because are using the Name (instead of using a
      // String uri), and the role attribute can be added without namespace
      // confusion
      logger.debug ("setRole caught ignorable SOAPException: " + e.getMessage ());
    }
  }

  public void setParentElement (javax.xml.soap.SOAPElement element)
      throws SOAPException
  {
    // Header entries may only sit under a SOAPHeader. Any other parent fails with an unchecked
    // exception, not a SOAPException.
    if (!(element instanceof SOAPHeader))
    {
      throw new IllegalArgumentException (
          "element must be an instance of javax.xml.soap.SOAPHeader");
    }

    super.setParentElement (element);
  }

  protected abstract boolean getMustUnderstandValue (String value);

  protected abstract String getMustUnderstandTextValue (boolean mustUnderstand);

  protected abstract SOAPName getMustUnderstandName ();

  protected abstract SOAPName getRelayName ();

  protected abstract boolean getRelayValue (String value);

  protected abstract String getRelayTextValue (boolean relay);

  protected abstract String getActorOrRole ();

  protected abstract SOAPName getActorName ();

  protected abstract SOAPName getRoleName ();

}
