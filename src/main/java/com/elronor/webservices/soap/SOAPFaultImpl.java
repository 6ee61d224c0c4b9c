/*
 * Implements the SOAP fault element as a DOM-backed element whose faultcode, faultstring,
 * faultactor and detail are child elements, looked up by name on demand rather than kept apart
 * from the tree. Each setter finds the current child, detaches it and appends a fresh one, so
 * repeated calls replace the value instead of adding a second child. The faultcode's prefix and
 * URI are remembered after setFaultCode. A later namespace check on the fault element uses them to
 * re-verify that the prefix is still declared. Subclasses supply the detail element's name and how
 * to build it.
 */
package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Concrete subclasses provide createDetail and getDetailName, which addDetail, addElement and
 * createSOAPElement use to recognise and build the detail child.
 */
public abstract class SOAPFaultImpl extends SOAPElementImpl implements SOAPFault
{
  static Logger cat = Logger.getLogger (SOAPFaultImpl.class.getName ());

  // fault actor element
  protected SOAPElementImpl faultActorElement;

  // fault string element
  protected SOAPElementImpl faultStringElement;

  // detail element
  protected Detail detail;

  // the soap body
  protected SOAPBodyImpl body;

  // the prefix of the faultcode tag
  protected String faultCodePrefix;

  // the uri of the faultcode prefix
  protected String faultCodeUri;

  protected SOAPFaultImpl (
    SOAPDocumentImpl ownerDoc,
    SOAPName name)
  {
    super (ownerDoc, name);
  }

  /**
   * Splits the tag with the SOAPName helpers and passes no URI, so the prefix must be present; if
   * it comes back blank, the three-argument overload throws because it has no URI to look a prefix
   * up from.
   */
  public void setFaultCode (String code)
    throws SOAPException
  {
    // If this is in SOAPBody it must be qualified with a prefix. This check is
    // done in setFaultCode.
    setFaultCode (SOAPName.getLocalNameFromTagName (code), SOAPName
      .getPrefixFromTagName (code), null);
  }

  /**
   * Passes all three parts of the Name; unlike the String overload, a Name carrying only a URI is
   * accepted because the prefix can then be looked up in scope.
   */
  public void setFaultCode (Name faultCodeName)
    throws SOAPException
  {
    // If this is in SOAPBody it must be qualified with a URI. This check is
    // done in setFaultCode.
    setFaultCode (faultCodeName.getLocalName (), faultCodeName.getPrefix (),
      faultCodeName.getURI ());
  }

  public void setFaultCode (
    String faultCode,
    String prefix,
    String uri)
    throws SOAPException
  {
    // Without a prefix, one must be found from the uri
    if (StringUtil.isNullEmptyOrBlank (prefix))
    {
      if (StringUtil.isNullEmptyOrBlank (uri))
      {
        throw new SOAPException (
          "No NamespaceURI, SOAP requires faultcode content to be a QName");
      } else
      {
        // We only have the URI, but we need a prefix, so assume
        // that there is a default mapping, if not, we need an
        // exception.
        prefix = getNamespacePrefix (uri);
        if ((prefix == null) || prefix.equals (""))
        {
          throw new SOAPException ("Unable to locate prefix for Namespace URI "
            + uri);
        }
      }
    }

    // Any existing faultcode child is removed first so that repeated calls replace the code rather
    // than adding a second faultcode element.
    SOAPElementImpl faultCodeElement = getFaultCodeElement ();
    if (faultCodeElement != null)
      faultCodeElement.detachNode ();

    // The faultcode content is always written as prefix:localName
    faultCodeElement = (SOAPElementImpl) addChildElement (new SOAPName(
      "faultcode"));
    faultCodeElement.addTextNode (prefix + ":" + faultCode);
    // Kept for checkNamespaceIsDeclared(Name), which re-checks this prefix declaration whenever
    // the fault element itself is checked.
    faultCodePrefix = prefix;
    faultCodeUri = uri;
    // With no URI given, as from the String overload, the URI bound to the prefix in scope of the
    // new element is used; it stays null if the prefix is unbound.
    if (faultCodeUri == null)
    {
      faultCodeUri = faultCodeElement.getNamespaceURI (faultCodePrefix);
    }
    // Only a known URI can be declared, so an unbound prefix with no URI skips the declaration
    // check.
    if (faultCodeUri != null)
    {
      faultCodeElement.checkNamespaceIsDeclared (faultCodePrefix, faultCodeUri);
    }
  }

  /**
   * Returns the raw text of the faultcode child, e.g. "env:Client", or null when there is none.
   */
  public String getFaultCode ()
  {
    SOAPElementImpl faultCode = getFaultCodeElement ();
    return (faultCode != null) ? faultCode.getValue () : null;
  }

  public Name getFaultCodeAsName ()
  {
    String faultcodeString = getFaultCode ();
    if (faultcodeString == null)
    {
      return null;
    }

    // For "env:Client" the colon is at index 3, so the prefix is "env" and its URI is resolved in
    // the faultcode element's scope; the full qualified string goes to SOAPName.create with that
    // URI.
    int prefixIndex = faultcodeString.indexOf (':');
    if (prefixIndex == -1)
    {
      // no prefix, return the entire string as the name
      return new SOAPName (faultcodeString);
    }
    // we have a prefix, look up the URI in the faultcode element
    String prefix = faultcodeString.substring (0, prefixIndex);
    String uri = getFaultCodeElement ().getNamespaceURI (prefix);
    return SOAPName.create (faultcodeString, uri);
  }

  public void setFaultNode (String uri)
    throws SOAPException
  {
    throw new UnsupportedOperationException (
      "Fault/Node not supported by this SOAP version");
  }

  public String getFaultNode ()
  {
    throw new UnsupportedOperationException (
      "Fault/Node not supported by this SOAP version");
  }

  public void setFaultActor (String actor)
    throws SOAPException
  {
    // The cached field is refreshed from the children only when null, then the old faultactor is
    // detached and a new one appended; the cast relies on addTextNode returning the element that
    // received the text, as SAAJ defines.
    if (faultActorElement == null)
      initializeFaultActor ();
    if (faultActorElement != null)
      faultActorElement.detachNode ();
    faultActorElement = (SOAPElementImpl) addChildElement (new SOAPName(
      "faultactor")).addTextNode (actor);
  }

  public String getFaultActor ()
  {
    // Re-reads the child by name on every call, so a faultactor added or removed directly in the
    // tree is reflected; returns null when absent.
    initializeFaultActor ();
    if (faultActorElement != null)
    {
      return faultActorElement.getValue ();
    }
    return null;
  }

  public String getFaultRole ()
  {
    throw new UnsupportedOperationException (
      "Fault/Role not supported by this SOAP version");
  }

  public String getFirstFaultReasonTextValue ()
  {
    throw new UnsupportedOperationException (
      "Fault/Reason/Text not supported by this SOAP version");
  }

  public void setFaultString (String string)
    throws SOAPException
  {
    // Same replace pattern as setFaultActor, using the faultstring name.
    if (faultStringElement == null)
      initializeFaultString ();
    if (faultStringElement != null)
      faultStringElement.detachNode ();
    faultStringElement = (SOAPElementImpl) addChildElement (
      getFaultStringName ()).addTextNode (string);
  }

  public void setFaultString (
    String faultString,
    Locale locale)
    throws SOAPException
  {
    // Sets the text first so faultStringElement points at the new child before the xml:lang
    // attribute, converted from the Locale by MessageUtil, is added to it.
    setFaultString (faultString);
    faultStringElement.addAttribute (SOAPName.create ("xml:lang"),
      MessageUtil.localeToXmlLang (locale));
  }

  public String getFaultString ()
  {
    initializeFaultString ();
    if (faultStringElement != null)
    {
      return faultStringElement.getValue ();
    }
    return null;
  }

  public Locale getFaultStringLocale ()
  {
    // Returns null when there is no faultstring or it carries no xml:lang attribute; otherwise the
    // attribute is converted back to a Locale.
    initializeFaultString ();
    if (faultStringElement != null)
    {
      String value = faultStringElement.getAttributeValue (new SOAPName(
        "xml:lang"));
      if (value != null)
        return MessageUtil.xmlLangToLocale (value);
    }
    return null;
  }

  public Detail getDetail ()
  {
    // Re-reads the detail child on each call, so the result is null when the fault has none.
    initializeDetail ();
    return detail;
  }

  public Detail addDetail ()
    throws SOAPException
  {
    // A detail found among the children counts as existing; only when none is found is one created
    // by the subclass and appended, and any later call throws SOAPException.
    if (detail == null)
      initializeDetail ();
    if (detail == null)
    {
      detail = createDetail ();
      addNode (detail);
      return detail;
    } else
    {
      throw new SOAPException ("Detail already exists");
    }
  }

  public void addFaultReasonText (
    String text,
    Locale locale)
    throws SOAPException
  {
    throw new UnsupportedOperationException (
      "Fault/Reason/Text not supported by this SOAP version");
  }

  public void setFaultRole (String uri)
    throws SOAPException
  {
    throw new UnsupportedOperationException (
      "Fault/Role not supported by this SOAP version");
  }

  public Map getFaultReasonTextValues ()
  {
    throw new UnsupportedOperationException (
      "Fault/Reason/Text not supported by this SOAP version");
  }

  public Locale getFirstFaultReasonTextLocale ()
  {
    throw new UnsupportedOperationException (
      "Fault/Reason/Text not supported by this SOAP version");
  }

  protected void detachDetail ()
  {
    // Only clears the cached reference; the next getDetail or addDetail re-reads the children.
    detail = null;
  }

  protected void initializeDetail ()
  {
    SOAPName detailName = getDetailName ();

    // The cast relies on detail-named children having been built as Detail objects, which
    // addElement and createSOAPElement arrange.
    detail = (Detail) findChild (detailName);
  }

  protected void initializeFaultActor ()
  {
    SOAPName faultActorName = new SOAPName("faultactor");

    faultActorElement = (SOAPElementImpl) findChild (faultActorName);
  }

  protected void initializeFaultString ()
  {
    SOAPName faultStringName = getFaultStringName ();

    faultStringElement = (SOAPElementImpl) findChild (faultStringName);
  }

  protected SOAPElementImpl getFaultCodeElement ()
  {
    SOAPName faultCodeName = new SOAPName("faultcode");

    return (SOAPElementImpl) findChild (faultCodeName);
  }

  protected SOAPElement addElement (Name name)
    throws SOAPException
  {
    // Routes a child named like the detail element through addDetail, so it is built as a Detail
    // and a second one is refused; any other name takes the normal path.
    if (getDetailName ().equals (name))
    {
      return addDetail ();
    } else
    {
      return super.addElement (name);
    }
  }

  /**
   * Converts a DOM element adopted into this fault to the right SOAP type: Detail objects and
   * other SOAP elements are kept, except a plain SOAP element with the detail name, which is
   * swapped for a new Detail; a non-SOAP element is replaced by a Detail or a generic element
   * created under its copied name.
   */
  protected SOAPElement createSOAPElement (Element element)
  {
    // If it is already a Detail, just return it as is
    if (element instanceof Detail)
    {
      return (SOAPElement) element;
    }

    // If it is a SOAPElement then we can use it as is
    if (element instanceof SOAPElement)
    {
      SOAPElement soapElement = (SOAPElement) element;
      if (getDetailName ().equals (soapElement.getElementName ()))
      {
        // If it should have been a Detail, replace it
        return SOAPElementImpl.replaceElement (element, createDetail ());
      } else
      {
        return soapElement;
      }
    } else
    {
      // Otherwise Replace it entirely with the right thing
      Name elementName = copyName (element);
      SOAPElementImpl newElement;
      if (getDetailName ().equals (elementName))
      {
        newElement = createDetail ();
      } else
      {
        newElement = (SOAPElementImpl) createElement (elementName);
      }
      return SOAPElementImpl.replaceElement (element, newElement);
    }
  }

  public void checkNamespaceIsDeclared (Name name)
    throws SOAPException
  {
    // After the usual check, re-verifies the faultcode prefix recorded by setFaultCode, but only
    // when the name checked is this fault's own element name.
    super.checkNamespaceIsDeclared (name);
    if (!name.equals (getElementName ()))
    {
      // This is not the fault element being checked
      return;
    }
    SOAPElementImpl faultCodeElement = getFaultCodeElement ();
    if (faultCodeElement != null)
    {
      faultCodeElement.checkNamespaceIsDeclared (faultCodePrefix, faultCodeUri);
    }
  }

  private SOAPName getFaultStringName ()
  {
    return new SOAPName("faultstring");
  }

  protected abstract SOAPDetailImpl createDetail ();

  protected abstract SOAPName getDetailName ();

  public boolean isCorrectType (Element element)
  {
    // Matches a DOM element named Fault in the same namespace as this fault.
    return (element != null) && this.getNamespaceURI ().equals(element.getNamespaceURI()) &&
      "Fault".equals(element.getLocalName ());
  }

  @Override
  public void appendFaultSubcode(QName subcode) throws SOAPException
  {
  }

  @Override
  public void setFaultCode(QName faultCodeQName) throws SOAPException
  {
  }

  @Override
  public QName getFaultCodeAsQName()
  {
    return null;
  }

  @Override
  public Iterator getFaultReasonLocales() throws SOAPException
  {
    return null;
  }

  @Override
  public String getFaultReasonText(Locale locale) throws SOAPException
  {
    return null;
  }

  @Override
  public Iterator getFaultReasonTexts() throws SOAPException
  {
    return null;
  }

  @Override
  public Iterator getFaultSubcodes()
  {
    return null;
  }

  @Override
  public boolean hasDetail()
  {
    return false;
  }

  @Override
  public void removeAllFaultSubcodes()
  {
  }
}
