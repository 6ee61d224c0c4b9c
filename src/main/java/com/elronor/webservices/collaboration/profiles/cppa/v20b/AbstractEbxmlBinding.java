package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;
import com.elronor.xml.util.datatype.Duration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents CPPA ebXML binding element.
 */
public abstract class AbstractEbxmlBinding extends AbstractCpaElement
{
  /**
   * ReliableMessaging element of the ebXML binding. Optional.
   */
  private ReliableMessaging   reliableMessaging;
  /**
   * PersistDuration element of the ebXML binding. Optional.
   */
  private Duration            persistDuration;
  /**
   * List of NamespaceSupported elements.
   */
  private List                namespacesSupported = new ArrayList ();
  /**
   * &quot;version&quot; attribute of the ebXML binding element. Required.
   */
  private String              version;

  /**
   * Built this way, version stays null until setVersion is called, even though parsing treats it
   * as required.
   */
  public AbstractEbxmlBinding ()
  {
    super ();
  }

  public AbstractEbxmlBinding (Element element) throws CPPAParserException
  {
    super (element);
    // Field initializers run only after super(element) returns, so namespacesSupported exists
    // before parseNamespacesSupported adds to it.
    parseEbxmlBinding (element);
  }

  /**
   * Returns ReliableMessaging element of the ebXML binding or null if not set.
   *
   * @return ReliableMessaging element of the ebXML binding or null if not set.
   */

  public ReliableMessaging getReliableMessaging ()
  {
    return this.reliableMessaging;
  }

  /**
   * Sets ReliableMessaging element of the ebXML binding.
   *
   * @param reliableMessaging ReliableMessaging element of the ebXML binding.
   */

  public void setReliableMessaging (ReliableMessaging reliableMessaging)
  {
    this.reliableMessaging = reliableMessaging;
  }

  /**
   * Returns PersistDuration element of the ebXML binding or null if not set.
   *
   * @return PersistDuration element of the ebXML binding or null if not set.
   */

  public Duration getPersistDuration ()
  {
    return this.persistDuration;
  }

  /**
   * Sets PersistDuration element of the ebXML binding.
   *
   * @param persistDuration PersistDuration element of the ebXML binding
   */

  public void setPersistDuration (Duration persistDuration)
  {
    this.persistDuration = persistDuration;
  }

  /**
   * Returns unmodifiable collection of NamespaceSupported elements.
   *
   * @return unmodifiable collection of NamespaceSupported elements.
   */

  public Collection getNamespacesSupported ()
  {
    // This is a read-only view of the live list. Changes go through addNamespaceSupported and
    // removeAllNamespacesSupported.
    return Collections.unmodifiableCollection (this.namespacesSupported);
  }

  /**
   * Adds NamespaceSupported element.
   *
   * @param namespaceSupported NamespaceSupported element
   */

  public void addNamespaceSupported (NamespaceSupported namespaceSupported)
  {
    this.namespacesSupported.add (namespaceSupported);
  }

  /**
   * Removes all NamespaceSupported elements.
   */

  public void removeAllNamespacesSupported ()
  {
    this.namespacesSupported.clear ();
  }

  /**
   * Returns value of &quot;version&quot; attribute of EbxmlBinding element.
   *
   * @return value of &quot;version&quot; attribute of EbxmlBinding element.
   */

  public String getVersion ()
  {
    return this.version;
  }

  /**
   * Sets value of &quot;version&quot; attribute of EbxmlBinding element.
   *
   * @param version value of &quot;version&quot; attribute of EbxmlBinding
   *                element
   */

  public void setVersion (String version)
  {
    this.version = version;
  }

  /**
   * Parses ebXML binding.
   *
   * @param binding ebXML binding element
   */

  private void parseEbxmlBinding (Element binding) throws CPPAParserException
  {
    // Child elements are parsed before the required version is checked, so an error inside
    // ReliableMessaging or PersistDuration is reported ahead of a missing version.
    parseReliableMessaging (binding);
    parsePersistDuration (binding);
    parseNamespacesSupported (binding);
    // An absent attribute reads as an empty string in DOM, which the blank check below rejects.
    this.version = binding.getAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
        "version");
    if (StringUtil.isNullEmptyOrBlank (this.version))
    {
      throw new CPPAParserException ("version attribute is not present or is empty");
    }
  }

  private void parseReliableMessaging (Element binding) throws CPPAParserException
  {
    // Only the first ReliableMessaging child is read; any later ones are ignored.
    Element rm = XMLUtil.getFirstChildElementNS (binding,
        "ReliableMessaging", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    if (rm != null)
    {
      this.reliableMessaging = new ReliableMessaging (rm);
    }
  }

  private void parsePersistDuration (Element binding) throws CPPAParserException
  {
    Element pd = XMLUtil.getFirstChildElementNS (binding,
        "PersistDuration", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    if (pd != null)
    {
      // Blank text is treated like an absent element and leaves persistDuration null instead of
      // failing.
      String pds = XMLUtil.getChildCharacterData (pd);
      if (!StringUtil.isNullEmptyOrBlank (pds))
      {
        try
        {
          this.persistDuration = new Duration (pds);
        }
        catch (ParseException e)
        {
          // A malformed duration surfaces as a CPPAParserException wrapping the ParseException.
          throw new CPPAParserException (e);
        }
      }
    }
  }

  private void parseNamespacesSupported (Element binding) throws CPPAParserException
  {
    // This matches every NamespaceSupported descendant, not only direct children. Zero matches is
    // allowed and leaves the list empty.
    NodeList nodeList = binding.getElementsByTagNameNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
        "NamespaceSupported");
    NamespaceSupported ns = null;
    for (int i = 0; i < nodeList.getLength (); i++)
    {
      ns = new NamespaceSupported ((Element) nodeList.item (i));
      this.namespacesSupported.add (ns);
    }
  }

  /**
   * Appends version attribute to designated element.
   *
   * @param binding element to which version attribute should be added
   */

  protected void appendVersion (Element binding)
  {
    NodeName versionName = new NodeName ("version", CPPAConstants.CPPA_NAMESPACE);
    // The attribute is written unconditionally, unlike the optional protocol versions, because
    // version is required when parsing.
    binding.setAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", versionName.getQualifiedName (), this.version);
  }

  /**
   * Appends ReliableMessaging component to designated element.
   *
   * @param binding element to which ReliableMessaging should be added
   * @throws CPPAException on serialization error
   */

  protected void appendReliableMessaging (Element binding, Document owningDocument) throws CPPAException
  {
    if (this.reliableMessaging != null)
    {
      // owningDocument must own binding, or DOM rejects the append.
      binding.appendChild (this.reliableMessaging.populateElement (owningDocument));
    }
  }

  /**
   * Appends PersistDuration element to designated element.
   *
   * @param binding binding element to which PersistDuration should be
   *                added
   */

  protected void appendPersistDuration (Element binding) throws CPPAException
  {
    if (this.persistDuration != null)
    {
      NodeName perDurName = new NodeName ("PersistDuration", CPPAConstants.CPPA_NAMESPACE);
      Element perDur = binding.getOwnerDocument ().createElementNS (perDurName.getURI (), perDurName.getQualifiedName ());
      // The text is written from Duration.toString(), not from the originally parsed string.
      XMLUtil.setText (perDur, this.persistDuration.toString ());
      binding.appendChild (perDur);
    }
  }

  /**
   * Appends NamespacesSupported elements to designated element.
   *
   * @param binding binding element to which NamespacesSupported elements
   *                should be added
   */

  protected void appendNamespacesSupported (Element binding, Document owningDocument) throws CPPAException
  {
    // An empty list adds no NamespaceSupported children.
    if (this.namespacesSupported.size () > 0)
    {
      Iterator it = this.namespacesSupported.iterator ();
      NamespaceSupported nss = null;
      while (it.hasNext ())
      {
        nss = (NamespaceSupported) it.next ();
        binding.appendChild (nss.populateElement (owningDocument));
      }
    }
  }
}
