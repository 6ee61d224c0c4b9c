package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>ReceiverNonRepudiation</code> represents the receiving party capabilities regarding the use 
 * of digital signatures in <code>PackagingSecurity</code> element specific to non-repudiation of message 
 * receipt that the receiving party applies to the <code>Acknowledgment</code> element.
 * 
 */
public class ReceiverNonRepudiation extends AbstractNonRepudiation
{
  /**
   * This reference is optional: it stays null when the SigningSecurityDetailsRef element is
   * absent.
   */
  private String signingSecurityDetailsRef;
  
  /**
   * Constructor.
   */
  public ReceiverNonRepudiation()
  {
  }
  
  /**
   * @param element
   * @throws CPPAParserException
   */
  public ReceiverNonRepudiation(Element element) throws CPPAParserException
  {
    super(element);
  	
  	parseReceiverNonRepudiation(element);
  }
  

  /**
   * Returns reference to a values stored in Certificate element, which is child 
   * of PartyInfo element. They provide constraints for signing message receiving 
   * acknowledgments.
   * 
   * @return signingSecurityDetailsRef value. 
   */
  public String getSigningSecurityDetailsRef()
  {
    return signingSecurityDetailsRef;
  }
  
  /**
   * Sets reference to a values stored in Certificate element, which is child 
   * of PartyInfo element. They provide constraints for signing message receiving 
   * acknowledgments.
   * 
   * @param signingSecurityDetailsRef value. 
   */
  public void setSigningSecurityDetailsRef(String signingSecurityDetailsRef)
  {
    this.signingSecurityDetailsRef = signingSecurityDetailsRef;
  }
  
  private void parseReceiverNonRepudiation(Element nonRepudiation) throws CPPAParserException
  {
    parseSigningSecurityDetailsRef(nonRepudiation);
  }
  
  private void parseSigningSecurityDetailsRef(Element security) throws CPPAParserException
  {
    Element secRef = XMLUtil.getFirstChildElementNS
      (security, "SigningSecurityDetailsRef", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    
    // The element may be missing, but if it is present its securityId must be non-blank.
    if (secRef != null)
    {
      // securityId must carry the CPPA namespace; an unprefixed attribute counts as missing.
      this.signingSecurityDetailsRef = secRef.getAttributeNS
        ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "securityId");
      
      if (StringUtil.isNullEmptyOrBlank(signingSecurityDetailsRef)) 
      {
        throw new CPPAParserException("securityId attribute is not present or is empty");
      }
    }   
  }
  
  @Override
  protected boolean isCorrectType(Element element)
  {
    return (
      (element != null) 
      && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) 
      && "ReceiverNonRepudiation".equals(element.getLocalName()));
  }

  /**
   * Generates ReceiverNonRepudiation DOM node.
   *
   * <p><b>Sample:</b>
   * <code>
   *  <ReceiverNonRepudiation>
   *   <NonRepudiationProtocol version="1.0">S/MIME</NonRepudiationProtocol>
   *   <HashFunction>SHA1</HashFunction>
   *   <SignatureAlgorithm>sha512WithRSAEncryption</SignatureAlgorithm>
   *   <SigningSecurityDetailsRef securityId="SignCert"/>
   *  </ReceiverNonRepudiation>
   * </code>
   * </p>
   *
   * <p><b>CPPA mapping:</b></br>
   * &nbsp ReceiverNonRepudiation/NonRepudiationProtocol/@version  -- optional, String protocolVersion </br>
   * &nbsp ReceiverNonRepudiation/NonRepudiationProtocol           -- mandatory, String protocol. </br>
   * &nbsp ReceiverNonRepudiation/HashFunction     -- mandatory, String hashFunction</br>
   * &nbsp ReceiverNonRepudiation/SignatureAlgorithm    -- 1 .. n, String signatureAlgorithm</br>
   * &nbsp SigningSecurityDetailsRef    -- optional, String reference to Certificate element
   * </p>
   *
   * @param owningDocument the owning CPP document
   *
   * @return ReceiverNonRepudiation DOM element node
   *
   * @throws CPPAException if this object does not have all the required property values.
   */
  @Override
  protected Element populateElement(Document owningDocument) throws CPPAException
  {
    // Protocol, hash function and at least one signature algorithm are required. The security
    // details reference is not checked, because it is optional.
    if (StringUtil.isNullEmptyOrBlank(this.getProtocol()))
    {
      throw new CPPAException
        ("NonRepudiationProtocol element value cannot be " + this.getProtocol());
    }
    if (StringUtil.isNullEmptyOrBlank(this.getHashFunction()))
    {
      throw new CPPAException
        ("HashFunction element value cannot be " + this.getHashFunction());
    }
    if (this.getSignatureAlgorithms().size() == 0)
    {
      throw new CPPAException
        ("ReceiverNonRepudiation element must have at least one SignatureAlgorithm element");
    }
    
    Element nonRepudiation = createElement(owningDocument);

    // Children are appended in the order of the sample above: protocol, hash function, signature
    // algorithms, then the optional reference last.
    appendNonRepudiationProtocol(nonRepudiation);
    appendHashFunction(nonRepudiation);
    appendSignatureAlgorithms(nonRepudiation, owningDocument);
    appendSigningSecurityDetailsRef(nonRepudiation);
    
    return nonRepudiation;
  }
  
  /**
   * Generates SigningSecurityDetailsRef DOM node and appends it to
   * the ReceiverNonRepudiation DOM node, if a reference is set. 
   *
   * <p><b>Sample of SigningSecurityDetailsRef block:</b>
   * </br><code>
   * </br>&nbsp&lt;SigningSecurityDetailsRef cpp-cpa:securityId="SignCert"/&gt;
   * </code></br></p>
   *
   * <p><b>CPPA mapping:</b></br>
   * &nbsp SigningSecurityDetailsRef               -- Optional, SigningSecurityDetailsRef element</br>
   * &nbsp SigningSecurityDetailsRef/@cpp-cpa:securityId -- SigningSecurityDetailsRef/@cpp-cpa:securityId element attribute</br>
   * </p>
   *
   * @param nonRepudiation ReceiverNonRepudiation DOM element node the reference is appended to.
   */
  private void appendSigningSecurityDetailsRef(Element nonRepudiation)
  {
    // Null, empty and whitespace-only values all mean the element is omitted.
    if (StringUtil.isNullEmptyOrBlank(signingSecurityDetailsRef))
      return;
    
    NodeName secDetailsName = new NodeName
      ("SigningSecurityDetailsRef", CPPAConstants.CPPA_NAMESPACE);
    
    // The element is created from the target's owner document so that it can be appended to it.
    Element secDetails = nonRepudiation.getOwnerDocument().createElementNS 
    	(secDetailsName.getURI(), secDetailsName.getQualifiedName());
        
    NodeName secIdName = new NodeName
    	("securityId", CPPAConstants.CPPA_NAMESPACE);
    	
    // securityId is written as a CPPA-prefixed attribute, matching how
    // parseSigningSecurityDetailsRef reads it.
    secDetails.setAttributeNS
    	(secIdName.getURI(), secIdName.getQualifiedName(), signingSecurityDetailsRef);
    	
    nonRepudiation.appendChild(secDetails);
  }
  
	@Override
	protected NodeName getNodeName()
	{
		return new NodeName
      ("ReceiverNonRepudiation", CPPAConstants.CPPA_NAMESPACE);
	}


}
