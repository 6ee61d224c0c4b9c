package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.AccessAuthenticationType;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents transport action.
 */
public abstract class AbstractTransportAction extends AbstractCpaElement
{
  private String        transportProtocol;
  private String        transportProtocolVersion;
  /**
   * This holds AccessAuthenticationType values in parse or insertion order; duplicates are kept.
   */
  private List          accessAuthenticationTokens = new LinkedList ();

  public AbstractTransportAction ()
  {
    super ();
  }

  public AbstractTransportAction (Element element) throws CPPAParserException
  {
    super (element);
    // Field initializers run only after super(element) returns, so the token list exists before
    // parsing fills it.
    parseTransportAction (element);
  }

  /**
   * Returns TransportProtocol element value.
   *
   * @return TransportProtocol element value
   */

  public String getTransportProtocol ()
  {
    return this.transportProtocol;
  }

  /**
   * Sets value of TransportProtocol element.
   *
   * @param transportProtocol TransportProtocol element value
   */

  public void setTransportProtocol (String transportProtocol)
  {
    this.transportProtocol = transportProtocol;
  }

  /**
   * Returns value of &quot;version&quot; attribute of TransportProtocol element.
   *
   * @return value of &quot;version&quot; attribute of TransportProtocol element
   */

  public String getTransportProtocolVersion ()
  {
    return this.transportProtocolVersion;
  }

  /**
   * Sets value of &quot;version&quot; attribute of TransportProtocol element.
   *
   * @param transportProtocolVersion value of &quot;version&quot; attribute of TransportProtocol element
   */

  public void setTransportProtocolVersion (String transportProtocolVersion)
  {
    this.transportProtocolVersion = transportProtocolVersion;
  }

  /**
   * Returns unmodifiable collection of AccessAuthentication tokens.
   *
   * @return unmodifiable collection of AccessAuthentication tokens
   */

  public Collection getAccessAuthenticationTokens ()
  {
    return Collections.unmodifiableCollection (accessAuthenticationTokens);
  }

  /**
   * Adds AccessAuthentication token.
   *
   * @param token AccessAuthenticationType token
   */

  public void addAccessAuthenticationToken (AccessAuthenticationType token)
  {
    accessAuthenticationTokens.add (token);
  }

  /**
   * Removes all AccessAuthentication tokens.
   */

  public void removeAllAccessAuthenticationTokens ()
  {
    accessAuthenticationTokens.clear ();
  }

  /**
   * Parses TransportAction element.
   *
   * @param transportAction transport action element
   * @throws CPPAParserException on parsing error
   */

  private void parseTransportAction (Element transportAction) throws CPPAParserException
  {
    // TransportProtocol is checked first, so a missing or blank protocol fails the parse before
    // any AccessAuthentication is read.
    parseTransportProtocol (transportAction);
    parseAccessAuthentications (transportAction);
  }

  /**
   * Parses TransportProtocol element.
   *
   * @param transportAction parent element
   * @throws CPPAParserException on parsing error
   */

  private void parseTransportProtocol (Element transportAction) throws CPPAParserException
  {
    Element tp = XMLUtil.getFirstChildElementNS (transportAction,
        "TransportProtocol",
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    if (tp == null)
    {
      throw new CPPAParserException ("TransportProtocol element is missing");
    }
    transportProtocol = XMLUtil.getChildCharacterData (tp);
    if (StringUtil.isNullEmptyOrBlank (transportProtocol))
    {
      throw new CPPAParserException ("TransportProtocol element is empty");
    }
    // An absent attribute yields an empty string, which appendTransportProtocol then omits.
    transportProtocolVersion = tp.getAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
        "version");
  }

  /**
   * Parses AccessAuthentication elements.
   *
   * @param transportAction parent element
   */

  private void parseAccessAuthentications (Element transportAction)
  {
    // This matches every AccessAuthentication descendant, not only direct children. No matches is
    // allowed and leaves the list empty.
    NodeList nodeList = transportAction.getElementsByTagNameNS (
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
        "AccessAuthentication");
    Element aa = null;
    for (int i = 0; i < nodeList.getLength (); i++)
    {
      aa = (Element) nodeList.item (i);
      // Each element's text, as read without trimming here, is mapped through
      // AccessAuthenticationType.getAccessAuthenticationType.
      accessAuthenticationTokens.add (
          AccessAuthenticationType.getAccessAuthenticationType (XMLUtil.getChildCharacterData (aa)));
    }
  }

  /**
   * Appends TransportProtocol element to the parent element.
   *
   * @param transportAction parent element
   */

  protected void appendTransportProtocol (Element transportAction)
  {
    NodeName protocolName = new NodeName ("TransportProtocol", CPPAConstants.CPPA_NAMESPACE);
    // The element is created from the parent's owner document so appendChild accepts it.
    Element protocol = transportAction.getOwnerDocument ().createElementNS (protocolName.getURI (), protocolName.getQualifiedName ());
    XMLUtil.setText (protocol, this.getTransportProtocol ());
    if (!StringUtil.isNullEmptyOrBlank (this.getTransportProtocolVersion ()))
    {
      NodeName protocolVerName = new NodeName ("version", CPPAConstants.CPPA_NAMESPACE);
      protocol.setAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", protocolVerName.getQualifiedName (), this.getTransportProtocolVersion ());
    }
    transportAction.appendChild (protocol);
  }

  /**
   * Appends AccessAuthentication elements to the parent element.
   *
   * @param transportAction parent element
   */

  protected void appendAccessAuthentications (Element transportAction)
  {
    if (this.getAccessAuthenticationTokens ().size () > 0)
    {
      // One NodeName is reused for every token. Each token becomes its own AccessAuthentication
      // element, in list order.
      NodeName accessAuthName = new NodeName ("AccessAuthentication", CPPAConstants.CPPA_NAMESPACE);
      Iterator it = this.getAccessAuthenticationTokens ().iterator ();
      AccessAuthenticationType token = null;
      Element accessAuth = null;
      while (it.hasNext ())
      {
        token = (AccessAuthenticationType) it.next ();
        accessAuth = transportAction.getOwnerDocument ().createElementNS (accessAuthName.getURI (), accessAuthName.getQualifiedName ());
        XMLUtil.addText (accessAuth, token.getValue ());
        transportAction.appendChild (accessAuth);
      }
    }
  }
}
