/*
 * Holds a DigitalEnvelope's protocol name, its optional version and a list of EncryptionAlgorithm
 * objects. These are filled either from a DOM element or through the setters, and written back out
 * by protected append helpers. The element constructor parses right after the superclass
 * constructor, so a missing or blank protocol makes construction fail. Subclasses choose where and
 * in which order the two append helpers run.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents CPPA 2.0 DigitalEnvelope element.
 */
public abstract class AbstractDigitalEnvelope extends AbstractCpaElement
{
  private String        envProtocol;
  private String        envProtocolVersion;
  /**
   * Kept in insertion order. Parsing and addEncryptionAlgorithm both append to it, and
   * appendEncryptionAlgorithms writes the entries out in that same order.
   */
  private List          encryptionAlgorithms = new LinkedList ();

  public AbstractDigitalEnvelope ()
  {
    super ();
  }

  public AbstractDigitalEnvelope (Element element) throws CPPAParserException
  {
    super (element);
    // Runs after the superclass has taken the element, so a CPPAParserException from a missing or
    // blank protocol aborts the whole constructor.
    parseDigitalEnvelope (element);
  }

  /**
   * Returns DigitalEnvelopeProtocol element value.
   *
   * @return DigitalEnvelopeProtocol element value
   */

  public String getProtocol ()
  {
    return this.envProtocol;
  }

  /**
   * Sets DigitalEnvelopeProtocol element value.
   *
   * @param protocol DigitalEnvelopeProtocol element value
   */

  public void setProtocol (String protocol)
  {
    this.envProtocol = protocol;
  }

  /**
   * Returns value of &quot;version&quot; attribute of DigitalEnvelopeProtocol element.
   *
   * @return value of &quot;version&quot; attribute of DigitalEnvelopeProtocol element
   */

  public String getProtocolVersion ()
  {
    return this.envProtocolVersion;
  }

  /**
   * Sets value of &quot;version&quot; attribute of DigitalEnvelopeProtocol element.
   *
   * @param protocolVersion value of &quot;version&quot; attribute of DigitalEnvelopeProtocol element
   */

  public void setProtocolVersion (String protocolVersion)
  {
    this.envProtocolVersion = protocolVersion;
  }

  public Collection getEncryptionAlgorithms ()
  {
    // Read-only view over the live list. Callers see later additions and clears, but must change
    // the list through addEncryptionAlgorithm and removeAllEncryptionAlgorithms.
    return Collections.unmodifiableCollection (encryptionAlgorithms);
  }

  public void addEncryptionAlgorithm (EncryptionAlgorithm encryptionAlgorithm)
  {
    encryptionAlgorithms.add (encryptionAlgorithm);
  }

  public void removeAllEncryptionAlgorithms ()
  {
    encryptionAlgorithms.clear ();
  }

  /**
   * Parses DigitalEnvelope component.
   *
   * @param digitalEnvelope DOM Element representing DigitalEnvelope element
   * @throws CPPAParserException on parser error
   */

  private void parseDigitalEnvelope (Element digitalEnvelope) throws CPPAParserException
  {
    // The protocol is parsed first, so if it fails the exception stops parsing before any
    // algorithm is added.
    parseDigitalEnvelopeProtocol (digitalEnvelope);
    parseEncryptionAlgorithms (digitalEnvelope);
  }

  private void parseDigitalEnvelopeProtocol (Element digitalEnvelope) throws CPPAParserException
  {
    Element tsp = XMLUtil.getFirstChildElementNS (digitalEnvelope,
        "DigitalEnvelopeProtocol",
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    if (tsp == null)
    {
      throw new CPPAParserException ("DigitalEnvelopeProtocol element is missing");
    }
    envProtocol = XMLUtil.getChildCharacterData (tsp);
    if (StringUtil.isNullEmptyOrBlank (envProtocol))
    {
      throw new CPPAParserException ("DigitalEnvelopeProtocol element is empty");
    }
    // A missing version is not an error. DOM returns an empty string in that case, which
    // appendDigitalEnvelopeProtocol later treats as no version and leaves out.
    envProtocolVersion = tsp.getAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
        "version");
  }

  private void parseEncryptionAlgorithms (Element digitalEnvelope) throws CPPAParserException
  {
    // getElementsByTagNameNS matches descendants at any depth, not only direct children, and
    // returns them in document order. Zero matches leaves the list empty without raising an error.
    NodeList nodeList = digitalEnvelope.getElementsByTagNameNS (
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "EncryptionAlgorithm");
    EncryptionAlgorithm alg = null;
    for (int i = 0; i < nodeList.getLength (); i++)
    {
      alg = new EncryptionAlgorithm ((Element) nodeList.item (i));
      encryptionAlgorithms.add (alg);
    }
  }

  /**
   * Appends DigitalEnvelopeProtocol element to the designated parent element.
   *
   * @param digitalEnvelope parent element to which the DigitalEnvelopeProtocol
   *                        element should be added
   */

  protected void appendDigitalEnvelopeProtocol (Element digitalEnvelope)
  {
    NodeName protocolName = new NodeName ("DigitalEnvelopeProtocol", CPPAConstants.CPPA_NAMESPACE);
    Element protocol = digitalEnvelope.getOwnerDocument ().createElementNS (protocolName.getURI (), protocolName.getQualifiedName ());
    XMLUtil.setText (protocol, envProtocol);
    // A blank or null version means no version attribute is written, so a parsed envelope without
    // one round-trips without gaining an empty attribute.
    if (!StringUtil.isNullEmptyOrBlank (envProtocolVersion))
    {
      NodeName protocolVerName = new NodeName ("version", CPPAConstants.CPPA_NAMESPACE);
      protocol.setAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", protocolVerName.getQualifiedName (), envProtocolVersion);
    }
    digitalEnvelope.appendChild (protocol);
  }

  protected void appendEncryptionAlgorithms (Element digitalEnvelope, Document owningDocument) throws CPPAException
  {
    if (this.getEncryptionAlgorithms ().size () > 0)
    {
      Iterator it = this.getEncryptionAlgorithms ().iterator ();
      EncryptionAlgorithm encAlg = null;
      while (it.hasNext ())
      {
        encAlg = (EncryptionAlgorithm) it.next ();
        // Each algorithm builds its own element in owningDocument, and the elements are appended
        // in list order after whatever the caller has already added to the envelope.
        digitalEnvelope.appendChild (encAlg.populateElement (owningDocument));
      }
    }
  }
}
