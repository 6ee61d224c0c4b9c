package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>PartyRef</code> represents "xlink:href" attribute of <code>CPP</code> 
 * and <code>CPA</code> elements of <code>PartyInfo</code> element. It represents 
 * party reference as a simple XLink (which is a URI within the same document 
 * encoded as fragment ID). The type attribute of <code>Partyref</code> element provides a 
 * suggested vocabulary for different partyId values: "uri", "URN", "OASIS" or 
 * "DUNS", and "URL".
 */
public class PartyRef extends AbstractCpaElement
{
  /**
   * Party reference type.
   */
  private String xlinkType;
  
  /**
   * Party reference URI within the same document as fragment ID.
   */
  private String xlinkHref;
  
  /**
   * Party identifier domain type. The value can be one of the following:
   * "uri", "URN", "OASIS" or "DUNS", and "URL".
   */
  private String type;
  
  /**
   * Schema location specific to a partyId scheme.
   */
  private String schemaLocation;
	
  /**
	 * Constructor.
	 */
  public PartyRef()
  {
  }
  
  /**
   * Constructor. The reference type is set to "simple".
   * 
   * @param xlinkHref
   */
  public PartyRef(String xlinkHref)
  {
  	// A PartyRef built from an href alone always carries xlink:type "simple". The no-argument
  	// constructor leaves the type null, so populateElement then writes no xlink:type.
  	this.xlinkHref = xlinkHref;
  	this.xlinkType = "simple";
  }
  
  /**
	 * Constructor initialized with the appropriate DOM element representation of this 
	 * class. <p>
	 * 
	 * Throws CPPAParserException if the passed element is not the correct 
	 * type as given by the value returned by the <code>getNodeName</code> method. 
	 *  	
	 * @param partyRef
	 * @throws CPPAParserException
   * @see CPPAParserException
   */
  public PartyRef(Element partyRef) throws CPPAParserException
  {
  	// The super constructor runs first, so the attributes below are read only from an element it
  	// has accepted.
  	super(partyRef);
  	
  	parsePartyRefAttributes(partyRef);
  }

  /**
   * Gets the party  reference type.
   * 
   * @return xlinkType
   */
  public String getXlinkType()
  {
    return xlinkType;
  }

  /**
   * Sets the party reference type.
   * 
   * @param xlinkType
   */
  public void setXlinkType(String xlinkType)
  {
    this.xlinkType = xlinkType;
  }

  /**
   * Gets the party reference URI within the same document as fragment 
   * ID.
   * 
   * @return xlinkHref
   */
  public String getXlinkHref()
  {
    return xlinkHref;
  }

  /**
   * Sets the party reference URI within the same document as fragment 
   * ID.
   * 
   * @param xlinkHref
   */
  public void setXlinkHref(String xlinkHref)
  {
    this.xlinkHref = xlinkHref;
  }

  /**
   * Gets the party identifier domain type. The value can be one of the 
   * following: "uri", "URN", "OASIS" or "DUNS", and "URL".
   * 
   * @return type
   */
  public String getType()
  {
    return type;
  }

  /**
   * Sets the party identifier domain type. The value can be one of the 
   * following: "uri", "URN", "OASIS" or "DUNS", and "URL".
   * 
   * @param type
   */
  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * Gets schema location specific to a partyId scheme.
   * 
   * @return schemaLocation URL.
   */
  public String getSchemaLocation()
  {
    return schemaLocation;
  }

  /**
   * Sets schema location specific to a partyId scheme.
   * 
   * @param schemaLocation
   */
  public void setSchemaLocation(String schemaLocation)
  {
    this.schemaLocation = schemaLocation;
  }

  /**
	 * Parses <code>xlink:type</code>, <code>xlink:href</code>, <code>type</code> and 
	 * <code>schemaLocation</code> attributes of a <code>PartyRef</code> element.
	 * 
	 * @param partyRef
	 */
  private void parsePartyRefAttributes(Element partyRef)
  {
  	// getAttributeNS returns an empty string, not null, for an absent attribute. After parsing,
  	// the fields may therefore be "", and populateElement treats blank the same as null.
  	this.xlinkType = partyRef.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), "type");
  	this.xlinkHref = partyRef.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), "href");
  	// type and schemaLocation are looked up in the CPPA namespace. An unprefixed attribute has no
  	// namespace in DOM, so a plain type="..." is not picked up here.
  	this.type = partyRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "type");
  	this.schemaLocation = partyRef.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "schemaLocation");
  }
  
  
  /**
   * Matching is by namespace URI and local name, so any prefix is accepted. Elements created
   * without namespace support have a null local name and are rejected.
   */
  @Override
  protected boolean isCorrectType(Element element)
  {
    return (
      (element != null) 
      && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
      && "PartyRef".equals(element.getLocalName()));
  }

	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException
	{
		// xlink:href is the only required attribute. It is checked before any element is created,
		// so a failure leaves the document untouched.
		if (StringUtil.isNullEmptyOrBlank(xlinkHref))
			throw new CPPAException("xlink:href is required");
		
  	Element partyRef = createElement(owningDocument);
  	
  	// Optional attributes are written only when they hold non-whitespace text.
  	if (!StringUtil.isNullEmptyOrBlank(xlinkType))
  	{
  		NodeName xlinkTypeName = new NodeName("type", CPPAConstants.XLINK_NAMESPACE);
  		
  		partyRef.setAttributeNS
  			(CPPAConstants.XLINK_NAMESPACE.getURI(), 
  				xlinkTypeName.getQualifiedName(), xlinkType);
  	}
  	
  	// href is always written, because the check above guarantees a value.
  	NodeName xlinkHrefName = new NodeName("href", CPPAConstants.XLINK_NAMESPACE);
  	
  	partyRef.setAttributeNS
			(CPPAConstants.XLINK_NAMESPACE.getURI(), 
  			xlinkHrefName.getQualifiedName(), xlinkHref);
  	
  	if (!StringUtil.isNullEmptyOrBlank(type))
  	{
  		// The qualified name carries the CPPA namespace prefix, so type and schemaLocation are
  		// written as prefixed attributes.
  		NodeName typeName = new NodeName("type", CPPAConstants.CPPA_NAMESPACE);
  		
  		partyRef.setAttributeNS
  			("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
  				typeName.getQualifiedName(), type);
  	}
  		
  	
  	if (!StringUtil.isNullEmptyOrBlank(schemaLocation))
  	{
  		NodeName schemaLocName = new NodeName("schemaLocation", CPPAConstants.CPPA_NAMESPACE);
  		
  		partyRef.setAttributeNS
  			("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
  				schemaLocName.getQualifiedName(), schemaLocation);
  	}
  		
  	return partyRef;
	}

	@Override
	protected NodeName getNodeName()
	{
		return new NodeName("PartyRef", CPPAConstants.CPPA_NAMESPACE);
	}

}
