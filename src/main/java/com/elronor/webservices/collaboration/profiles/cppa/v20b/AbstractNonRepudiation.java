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
 * Represents CPPA 2.0 NonRepudiation element.
 */
public abstract class AbstractNonRepudiation extends AbstractCpaElement
{
  private String        protocol;
  private String        protocolVersion;
  private String        hashFunction;
  /**
   * Parsing guarantees at least one entry, but the no-argument constructor and
   * removeAllSignatureAlgorithms can leave the list empty.
   */
  private List          signatureAlgs = new LinkedList ();

  public AbstractNonRepudiation ()
  {
    super ();
  }

  public AbstractNonRepudiation (Element element) throws CPPAParserException
  {
    super (element);
    // Field initializers run only after super(element) returns, so signatureAlgs exists before
    // parsing adds to it.
    parseNonRepudiation (element);
  }

  /**
   * Returns value of NonRepudiationProtocol element.
   *
   * @return value of NonRepudiationProtocol element
   */

  public String getProtocol ()
  {
    return this.protocol;
  }

  /**
   * Sets value of NonRepudiationProtocol element value.
   *
   * @param protocol NonRepudiationProtocol element value
   */

  public void setProtocol (String protocol)
  {
    this.protocol = protocol;
  }

  /**
   * Returns value of &quot;version&quot; attribute of NonRepudiationProtocol element.
   *
   * @return value of &quot;version&quot; attribute of NonRepudiationProtocol element
   */

  public String getProtocolVersion ()
  {
    return this.protocolVersion;
  }

  /**
   * Sets value of &quot;version&quot; attribute of NonRepudiationProtocol element.
   *
   * @param protocolVersion value of &quot;version&quot; attribute of NonRepudiationProtocol element
   */

  public void setProtocolVersion (String protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }

  /**
   * Returns HashFunction element value.
   *
   * @return HashFunction element value
   */

  public String getHashFunction ()
  {
    return this.hashFunction;
  }

  /**
   * Sets value of HashFunction element.
   *
   * @param hashFunction HashFunction element value
   */

  public void setHashFunction (String hashFunction)
  {
    this.hashFunction = hashFunction;
  }

  /**
   * Returns unmodifiable collection of SignatureAlgorithm elements.
   *
   * @return unmodifiable collection of SignatureAlgorithm elements
   */

  public Collection getSignatureAlgorithms ()
  {
    return Collections.unmodifiableCollection (signatureAlgs);
  }

  /**
   * Adds new SignatureAlgorithm element to the collection.
   *
   * @param signatureAlgorithm SignatureAlgorithm element
   */

  public void addSignatureAlgorithm (SignatureAlgorithm signatureAlgorithm)
  {
    signatureAlgs.add (signatureAlgorithm);
  }

  /**
   * Removes all SignatureAlgorithm elements from the collection.
   */

  public void removeAllSignatureAlgorithms ()
  {
    signatureAlgs.clear ();
  }

  /**
   * Parses NonRepudiation element.
   *
   * @param nonRepudiation NonRepudiation element
   * @throws CPPAParserException on parsing error
   */

  private void parseNonRepudiation (Element nonRepudiation) throws CPPAParserException
  {
    // Order matters for errors: the protocol is checked, then HashFunction, then
    // SignatureAlgorithm, and the first missing or blank one stops the parse.
    parseProtocol (nonRepudiation);
    parseHashFunction (nonRepudiation);
    parseSignatureAlgorithms (nonRepudiation);
  }

  /**
   * Parses NonRepudiationProtocol element.
   *
   * @param nonRepudiation parent element
   * @throws CPPAParserException on parsing error
   */

  private void parseProtocol (Element nonRepudiation) throws CPPAParserException
  {
    // Only the first NonRepudiationProtocol child is read.
    Element prot = XMLUtil.getFirstChildElementNS (nonRepudiation,
        "NonRepudiationProtocol",
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    if (prot == null)
    {
      throw new CPPAParserException ("NonRepudiationProtocol element is missing");
    }
    protocol = XMLUtil.getChildCharacterData (prot);
    if (StringUtil.isNullEmptyOrBlank (protocol))
    {
      throw new CPPAParserException ("NonRepudiationProtocol element is empty");
    }
    // An absent attribute yields an empty string, which appendNonRepudiationProtocol treats as not
    // set.
    protocolVersion = prot.getAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
        "version");
  }

  /**
   * Parses HashFunction element.
   *
   * @param nonRepudiation parent element
   * @throws CPPAParserException on parsing error
   */

  private void parseHashFunction (Element nonRepudiation) throws CPPAParserException
  {
    Element hf = XMLUtil.getFirstChildElementNS (nonRepudiation,
        "HashFunction",
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    if (hf == null)
    {
      throw new CPPAParserException ("HashFunction element is missing");
    }
    // HashFunction is required and must have non-blank text.
    hashFunction = XMLUtil.getChildCharacterData (hf);
    if (StringUtil.isNullEmptyOrBlank (hashFunction))
    {
      throw new CPPAParserException ("HashFunction element is empty");
    }
  }

  /**
   * Parses SignatureAlgorithm elements.
   *
   * @param nonRepudiation parent element
   * @throws CPPAParserException on parsing error
   */

  private void parseSignatureAlgorithms (Element nonRepudiation) throws CPPAParserException
  {
    // This matches every SignatureAlgorithm descendant, not only direct children.
    NodeList nodeList = nonRepudiation.getElementsByTagNameNS (
        "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "SignatureAlgorithm");
    // Unlike EncryptionAlgorithm and AccessAuthentication, at least one SignatureAlgorithm is
    // required.
    if (nodeList.getLength () == 0)
    {
      throw new CPPAParserException ("SignatureAlgorithm element is missing");
    }
    SignatureAlgorithm sigAlg = null;
    for (int i = 0; i < nodeList.getLength (); i++)
    {
      sigAlg = new SignatureAlgorithm ((Element) nodeList.item (i));
      signatureAlgs.add (sigAlg);
    }
  }

  /**
   * Appends NonRepudiationProtocol element to the parent element.
   *
   * @param nonRepudiation parent element
   */

  protected void appendNonRepudiationProtocol (Element nonRepudiation)
  {
    NodeName protocolName = new NodeName ("NonRepudiationProtocol", CPPAConstants.CPPA_NAMESPACE);
    Element protocol = nonRepudiation.getOwnerDocument ().createElementNS (protocolName.getURI (), protocolName.getQualifiedName ());
    // The local variable named protocol shadows the field, so the this qualifier is needed to
    // write the field's value rather than the element.
    XMLUtil.setText (protocol, this.protocol);
    // A blank or absent version is left off, so "" parsed from a missing attribute is not written
    // back.
    if (!StringUtil.isNullEmptyOrBlank (protocolVersion))
    {
      NodeName protocolVerName = new NodeName ("version", CPPAConstants.CPPA_NAMESPACE);
      protocol.setAttributeNS ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", protocolVerName.getQualifiedName (), protocolVersion);
    }
    nonRepudiation.appendChild (protocol);
  }

  /**
   * Appends HashFunction element to the parent element.
   *
   * @param nonRepudiation parent element
   */

  protected void appendHashFunction (Element nonRepudiation)
  {
    NodeName hashFuncName = new NodeName ("HashFunction", CPPAConstants.CPPA_NAMESPACE);
    Element hashFunc = nonRepudiation.getOwnerDocument ().createElementNS (hashFuncName.getURI (), hashFuncName.getQualifiedName ());
    // The hash function is written even if it is null, for example after the no-argument
    // constructor.
    XMLUtil.setText (hashFunc, hashFunction);
    nonRepudiation.appendChild (hashFunc);
  }

  /**
   * Appends SignatureAlgorithm elements to the parent element.
   *
   * @param nonRepudiation parent element
   * @throws CPPAException on serialization error
   */

  protected void appendSignatureAlgorithms (Element nonRepudiation, Document owningDocument) throws CPPAException
  {
    // owningDocument must be the document that owns nonRepudiation. An empty list adds no
    // SignatureAlgorithm children.
    if (this.getSignatureAlgorithms ().size () > 0)
    {
      Iterator it = this.getSignatureAlgorithms ().iterator ();
      SignatureAlgorithm sigAlg = null;
      while (it.hasNext ())
      {
        sigAlg = (SignatureAlgorithm) it.next ();
        nonRepudiation.appendChild (sigAlg.populateElement (owningDocument));
      }
    }
  }
}
