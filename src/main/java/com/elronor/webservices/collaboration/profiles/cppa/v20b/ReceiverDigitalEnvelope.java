package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>ReceiverDigitalEnvelope</code> represents the receiving party capabilities 
 * and constraints regarding the use of encryption part of 
 * <code>PackagingSecurity</code> element in envelope construction.
 * 
 */
public class ReceiverDigitalEnvelope extends AbstractDigitalEnvelope
{
  /**
   * This reference is required: both parsing and populateElement reject a blank value.
   */
  private String encryptionCertificateRef;
  
  /**
   * Constructor.
   */
  public ReceiverDigitalEnvelope()
  {
  }
  
  /**
   * @param element
   * @throws CPPAParserException
   */
  public ReceiverDigitalEnvelope(Element element) throws CPPAParserException
  {
    // The super constructor reads the common envelope parts; this class then adds only
    // EncryptionCertificateRef.
    super(element);
    
    parseEncryptionCertificateRef(element);
  }
  
  /**
   * Returns reference to a values stored in Certificate element, which is child 
   * of <code>PartyInfo</code> element.
   * 
   * @return encryptionCertificateRef value.
   */
  public String getEncryptionCertificateRef()
  {
    return encryptionCertificateRef;
  }

  /**
   * Sets reference to a values stored in Certificate element, which is child 
   * of <code>PartyInfo</code> element.
   */
  public void setEncryptionCertificateRef(String encryptionCertificateRef)
  {
    this.encryptionCertificateRef = encryptionCertificateRef;
  }
  
  private void parseEncryptionCertificateRef(Element security) throws CPPAParserException
  {
    Element certRef = XMLUtil.getFirstChildElementNS
        (security, "EncryptionCertificateRef", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
    
    // Unlike SigningSecurityDetailsRef in ReceiverNonRepudiation, this child element is mandatory.
    if (certRef == null)
    {
      throw new CPPAParserException("EncryptionCertificateRef element is missing");
    }
    
    // certId must carry the CPPA namespace; an unprefixed certId counts as absent.
    this.encryptionCertificateRef = certRef.getAttributeNS
      ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "certId");
    
    if (StringUtil.isNullEmptyOrBlank(encryptionCertificateRef)) 
    {
      throw new CPPAParserException("certId attribute is not present or is empty");
    }
  }

  @Override
  protected boolean isCorrectType(Element element)
  {
    return (
      (element != null) 
      && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) 
      && "ReceiverDigitalEnvelope".equals(element.getLocalName()));
  }

  /**
   * Generates {@code <ReceiverDigitalEnvelope>} DOM node.
   *
   * <p><b>Here is the sample of {@code <ReceiverDigitalEnvelope>} child elements
   * (all elements belong to CPPA namespace: {@code http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd}):</b>
   * <code>
   * </br>&nbsp&lt;ReceiverDigitalEnvelope&gt;
   * </br>&nbsp&nbsp&lt;DigitalEnvelopeProtocol version="1.0"&gt;S/MIME&lt;/DigitalEnvelopeProtocol&gt;
   * </br>&nbsp&nbsp&lt;EncryptionAlgorithm&gt;des&lt;/EncryptionAlgorithm&gt;
   * </br>&nbsp&nbsp&lt;EncryptionCertificateRef certId="EncCert"/&gt;
   * </br>&nbsp&lt;/ReceiverDigitalEnvelope&gt;
   * </code></br>
   * </p>
   *
   * <p><b>CPPA mapping:</b></br>
   * &nbsp&nbsp DigitalEnvelopeProtocol/@version  -- optional, AbstractDigitalEnvelope::protocolVersion </br>
   * &nbsp&nbsp DigitalEnvelopeProtocol           -- mandatory, AbstractDigitalEnvelope::protocol </br>
   * &nbsp&nbsp EncryptionAlgorithm               -- 1 .. n, AbstractDigitalEnvelope::encryptionAlgorithms</br>
   * &nbsp&nbsp EncryptionCertificateRef          -- mandatory, encryptionCertificateRef</br>
   * </p>
   *
   * @param owningDocument the owning CPP document
   *
   * @return {@code <ReceiverDigitalEnvelope>} DOM element node
   *
   * @throws CPPAException if this object does not have all the required property values.
   */
  @Override
  protected Element populateElement(Document owningDocument) throws CPPAException
  {
    // Every required part is validated before the element is created, so nothing is built for an
    // incomplete object.
    if (StringUtil.isNullEmptyOrBlank(this.getProtocol()))
    {
      throw new CPPAException
        ("DigitalEnvelopeProtocol element value cannot be " + this.getProtocol());
    }
    if (this.getEncryptionAlgorithms().size() == 0)
    {
      throw new CPPAException
        ("ReceiverDigitalEnvelope element must have at least one EncryptionAlgorithm element");
    }
    if(StringUtil.isNullEmptyOrBlank(this.encryptionCertificateRef))
    {
      throw new CPPAException
        ("EncryptionCertificateRef element value cannot be " + this.encryptionCertificateRef);
    }
    
    Element digitalEnvelope = createElement(owningDocument);

    // Children are appended in the order shown in the sample above: protocol, algorithms, then
    // certificate reference.
    appendDigitalEnvelopeProtocol(digitalEnvelope);
    appendEncryptionAlgorithms(digitalEnvelope, owningDocument);
    appendEncryptionCertRef(digitalEnvelope);
    
    return digitalEnvelope;
  }

  /**
   * Generates {@code EncryptionCertificateRef} DOM node and appends it to
   * the {@code ReceiverDigitalEnvelope} DOM node. 
   *
   * <p><b>Sample of {@code EncryptionCertificateRef} block:</b>
   * </br><code>
   * </br>&nbsp&lt;EncryptionCertificateRef cpp-cpa:certId="EncCert"/&gt;
   * </code></br></p>
   *
   * <p><b>CPPA mapping:</b></br>
   * &nbsp EncryptionCertificateRef               -- Mandatory <b>((Reqd))</b>, {@code EncryptionCertificateRef} element</br>
   * &nbsp EncryptionCertificateRef/@cpp-cpa:certId -- Mandatory <b>((Reqd))</b>, {@code EncryptionCertificateRef/@cpp-cpa:certId} element attribute</br>
   * </p>
   *
   * @param digitalEnvelope <code>ReceiverDigitalEnvelope</code> DOM element node where new <code>EncryptionCertificateRef</code> will be appended.
   */
  private void appendEncryptionCertRef(Element digitalEnvelope)
  {
    NodeName certRefName = new NodeName
      ("EncryptionCertificateRef", CPPAConstants.CPPA_NAMESPACE);
    
    // The element is created from the envelope's own owner document so that it can be appended to
    // it.
    Element certRef = digitalEnvelope.getOwnerDocument().createElementNS
    	(certRefName.getURI(), certRefName.getQualifiedName());
        
    NodeName certIdName = new NodeName
      ("certId", CPPAConstants.CPPA_NAMESPACE);
    
    // certId is written as a CPPA-prefixed attribute, matching how it is read in
    // parseEncryptionCertificateRef.
    certRef.setAttributeNS
    	(certIdName.getURI(),
    		certIdName.getQualifiedName(), this.encryptionCertificateRef);
        	
    digitalEnvelope.appendChild(certRef);
  }

	@Override
	protected NodeName getNodeName()
	{
		return new NodeName
      ("ReceiverDigitalEnvelope", CPPAConstants.CPPA_NAMESPACE);
	}
	
}
