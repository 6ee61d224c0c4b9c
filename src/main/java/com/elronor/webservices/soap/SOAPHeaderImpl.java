/*
 * Implements the SOAP header element, whose children are header elements that can be listed,
 * filtered by actor or role and by mustUnderstand, or detached while being listed. Filtered
 * lookups share one scan of the child elements that collects matches into a fresh list, detaching
 * each match when asked. The result comes back as an iterator or as the list itself. Adding
 * children goes through addHeaderElement, which builds a version-specific header element through a
 * factory or the subclass and refuses names without a namespace URI.
 */
package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.w3c.dom.Element;

public abstract class SOAPHeaderImpl extends SOAPElementImpl implements
    SOAPHeader
{
  protected SOAPHeaderImpl (SOAPDocumentImpl ownerDoc, SOAPName name)
  {
    super (ownerDoc, name);
  }

  public Iterator getAllHeaderElements ()
  {
    // A null actor selects every header element with no mustUnderstand filter;
    // detachAllHeaderElements does the same but also removes each from the tree.
    return getHeaderElements (null, false, false);
  }

  public Iterator detachAllHeaderElements ()
  {
    return getHeaderElements (null, true, false);
  }

  public void setParentElement (javax.xml.soap.SOAPElement element)
      throws SOAPException
  {
    // Only an envelope may become this header's parent; anything else raises
    // IllegalArgumentException before the superclass links it.
    if (!(element instanceof SOAPEnvelope))
    {
      throw new IllegalArgumentException (
          "element must be an instance of SOAPEnvelope");
    }

    super.setParentElement (element);
  }

  public Iterator getHeaderElements (String actor)
  {
    // Goes through getHeaderElementsForActor, so a null or blank actor is rejected rather than
    // read as all headers.
    return getHeaderElementsForActor (actor, false, false);
  }

  public Iterator getMustUnderstandHeaderElements (String actor)
  {
    // Calls the scan directly, so a null actor is allowed here and returns every header whose
    // mustUnderstand is true.
    return getHeaderElements (actor, false, true);
  }

  public Iterator detachHeaderElements (String actor)
  {
    return getHeaderElementsForActor (actor, true, false);
  }

  public java.util.List getHeaders ()
  {
    // Collects all header-element children in document order without detaching; other children are
    // skipped.
    java.util.List elementList = new java.util.ArrayList ();
    Iterator children = this.getChildElements ();
    Object child = null;
    while (children.hasNext ())
    {
      child = children.next ();
      if (child instanceof SOAPHeaderElement)
      {
        addElement (elementList, (SOAPHeaderElementImpl) child, false);
      }
    }
    return elementList;
  }

  protected Iterator getHeaderElements (
    String actor,
    boolean detach,
    boolean mustUnderstand)
  {
    // Matches are gathered into a new list, so the returned iterator walks that list rather than
    // the live children.
    java.util.List elementList = new java.util.ArrayList ();
    Iterator children = this.getChildElements ();
    Object child = null;
    while (children.hasNext ())
    {
      child = children.next ();
      if (child instanceof SOAPHeaderElement)
      {
        SOAPHeaderElementImpl header = (SOAPHeaderElementImpl) child;

        // Check if actor was specified, if not use all headers
        if (actor == null && (!mustUnderstand || header.getMustUnderstand ()))
        {
          addElement (elementList, header, detach);
          continue;
        }

        // Add the element if the actor matches
        String currentActor = header.getActorOrRole();
        if (StringUtil.isNullEmptyOrBlank (currentActor))
          currentActor = "http://schemas.xmlsoap.org/soap/actor/next";
        if (currentActor.equalsIgnoreCase (actor))
        {
          if (!mustUnderstand || header.getMustUnderstand ())
          {
            addElement (elementList, header, detach);
          }
        }
      }
    }
    return elementList.listIterator ();
  }

  public java.util.List getHeaderElements (
    String actor,
    boolean detach)
  {
    // Same scan without the mustUnderstand filter, returning the list itself; here a null actor
    // returns all headers and is not rejected.
    java.util.List elementList = new java.util.ArrayList ();
    Iterator children = this.getChildElements ();
    Object child = null;
    while (children.hasNext ())
    {
      child = children.next ();
      if (child instanceof SOAPHeaderElement)
      {
        SOAPHeaderElementImpl header = (SOAPHeaderElementImpl) child;

        // Check if actor was specified, if not use all headers
        if (actor == null)
        {
          addElement (elementList, header, detach);
          continue;
        }

        // Add the element if the actor matches
        String currentActor = header.getActorOrRole();
        if (StringUtil.isNullEmptyOrBlank (currentActor))
          currentActor = "http://schemas.xmlsoap.org/soap/actor/next";
        if (currentActor.equalsIgnoreCase (actor))
        {
          addElement (elementList, header, detach);
        }
      }
    }
    return elementList;
  }

  public java.util.List getHeadersByActor (java.util.List actors)
  {
    // Concatenates per-actor results in list order without removing duplicates, so an actor listed
    // twice, e.g. ["a", "a"], yields each matching header twice.
    java.util.ArrayList actorList = new java.util.ArrayList ();
    Iterator iter = actors.iterator ();
    while (iter.hasNext ())
    {
      actorList.addAll (getHeaderElements ((String) iter.next (), false));
    }
    return actorList;
  }

  private void addElement (
    java.util.List elementList,
    SOAPElement element,
    boolean detach)
  {
    // Adds before detaching, so the element stays in the result after it leaves the tree.
    elementList.add (element);
    if (detach)
    {
      element.detachNode ();
    }
  }

  protected Iterator getHeaderElementsForActor (
    String actor,
    boolean detach,
    boolean mustUnderstand)
  {
    // Blank actors are refused here because a null actor would mean all headers in the underlying
    // scan.
    if (StringUtil.isNullEmptyOrBlank (actor))
    {
      throw new IllegalArgumentException ("Invalid value for actor or role");
    } else
      return getHeaderElements (actor, detach, mustUnderstand);
  }

  public SOAPElement addChildElement (String localName)
      throws SOAPException
  {
    SOAPElement element = super.addChildElement (localName);

    // Header children must be namespace qualified; the URI the superclass gave the new element is
    // checked, and an unqualified one raises SOAPException.
    String uri = element.getElementName ().getURI ();
    if (StringUtil.isNullEmptyOrBlank (uri))
    {
      throw new javax.xml.soap.SOAPException (
          "HeaderElements must be namespace qualified");
    }
    return element;
  }

  protected SOAPElement addElement (Name name)
      throws SOAPException
  {
    // Sends every named child through addHeaderElement so it becomes a header element and the
    // qualification rule applies.
    return addHeaderElement (name);
  }

  protected SOAPElement createSOAPElement (Element element)
  {
    // If it is already a HeaderElement, just return it as is
    if (element instanceof SOAPHeaderElement)
    {
      return (SOAPElement) element;
    }

    // Used when adopting a DOM element: anything that is not already a header element is replaced
    // by one created under its copied name, and the checked SOAPException is wrapped in
    // SOAPRuntimeException because this method declares none.
    SOAPHeaderElement headerElement;
    try
    {
      headerElement = createHeaderElement (copyName (element));
    } catch (SOAPException e)
    {
      throw new SOAPRuntimeException(
          "Could not convert Element to SOAPHeaderElement: " + e.getMessage ());
    }
    return SOAPElementImpl.replaceElement (element,
        (SOAPElementImpl) headerElement);
  }

  public SOAPHeaderElement addHeaderElement (Name name)
      throws SOAPException
  {
    // First try to create with a factory, then create without one
    SOAPElement newHeaderElement = SOAPElementFactory.createNamedElement (
        ((SOAPDocumentImpl) getOwnerDocument ()).getDocument (), name
            .getLocalName (), name.getPrefix (), name.getURI ());
    // The factory result is used only if it is a SOAPHeaderElement; null or any other type falls
    // back to the subclass's createHeaderElement.
    if ( newHeaderElement == null ||
         !(newHeaderElement instanceof SOAPHeaderElement))
    {
      newHeaderElement = createHeaderElement (name);
    }

    // The URI is checked before addNode, so an unqualified name is refused without being attached.
    String uri = newHeaderElement.getElementName ().getURI ();
    if (StringUtil.isNullEmptyOrBlank (uri))
    {
      throw new SOAPException ("HeaderElements must be namespace qualified");
    }

    addNode (newHeaderElement);
    return (SOAPHeaderElement) newHeaderElement;
  }

  public Iterator examineAllHeaderElements ()
  {
    // The examine and extract methods mirror the get and detach methods with the same arguments.
    return getHeaderElements (null, false, false);
  }

  public Iterator extractAllHeaderElements ()
  {
    return getHeaderElements (null, true, false);
  }

  public Iterator examineHeaderElements (String actor)
  {
    return getHeaderElementsForActor (actor, false, false);
  }

  public Iterator examineMustUnderstandHeaderElements (String actor)
  {
    return getHeaderElements (actor, false, true);
  }

  public Iterator extractHeaderElements (String actor)
  {
    return getHeaderElementsForActor (actor, true, false);
  }

  protected abstract SOAPHeaderElement createHeaderElement (Name name)
      throws SOAPException;

  protected abstract SOAPName getNotUnderstoodName ();

  protected abstract SOAPName getUpgradeName ();

  public boolean isCorrectType (Element element)
  {
    // Matches a DOM element named Header in this header's namespace.
    return (element != null) && this.getNamespaceURI ().equals(element.getNamespaceURI()) &&
    "Header".equals(element.getLocalName ());
  }

  @Override
  public SOAPHeaderElement addHeaderElement(QName qname) throws SOAPException
  {
    return null;
  }

  @Override
  public SOAPHeaderElement addNotUnderstoodHeaderElement(QName name)
      throws SOAPException
  {
    return null;
  }

  @Override
  public SOAPHeaderElement addUpgradeHeaderElement(String supportedSoapUri)
      throws SOAPException
  {
    return null;
  }

  @Override
  public SOAPHeaderElement addUpgradeHeaderElement(Iterator supportedSOAPURIs)
      throws SOAPException
  {
    return null;
  }

  @Override
  public SOAPHeaderElement addUpgradeHeaderElement(String[] supportedSoapUris)
      throws SOAPException
  {
    return null;
  }
}
