package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>ProcessingCapabilities</code> element is optional in a CPP and CPA. The ProcessingCapabilities
 * element indicates whether an endpoint is willing to parse and/or generate a particular envelope.
 * 
 */
public class ProcessingCapabilities extends AbstractCpaElement
{
  /**
   * Both flags stay false until they are parsed or set.
   */
  private boolean parse;
  private boolean generate;
  
  /**
   * Creates a new <code>ProcessingCapabilities</code>.
   * 
   */
  public ProcessingCapabilities()
  {
  }

  /**
   * Creates a new <code>ProcessingCapabilities</code> element from 
   * the <code>ProcessingCapabilities</code> element provided.
   * 
   * @param element
   * @throws CPPAParserException
   */
  public ProcessingCapabilities(Element element) throws CPPAParserException
  {
    super(element);
    
    parseProcessingCapabilities(element);
  }
  
  /**
   * Returns the "parse" attribute of <code>ProcessingCapabilities</code> element.
   * This is a required attribute.
   * 
   * @return parse
   */
  public boolean isParse()
  {
    return parse;
  }

  /**
   * Sets the "parse" attribute of <code>ProcessingCapabilities</code> element.
   * This is a required attribute.
   * 
   * @param parse
   */
  public void setParse(boolean parse)
  {
    this.parse = parse;
  }

  /**
   * Returns the "generate" attribute of <code>ProcessingCapabilities</code> element.
   * This is a required attribute.
   * 
   * @return generate
   */
  public boolean isGenerate()
  {
    return generate;
  }

  /**
   * Sets the "generate" attribute of <code>ProcessingCapabilities</code> element.
   * This is a required attribute.
   * 
   * @param generate
   */
  public void setGenerate(boolean generate)
  {
    this.generate = generate;
  }

  /**
   * Parses <code>ProcessingCapabiltiies/@parse</code> and
   * <code>ProcessingCapabiltiies/@generate</code> attributes.
   * 
   * @param processingCap
   * @throws CPPAParserException
   */
  private void parseProcessingCapabilities(Element processingCap) throws CPPAParserException
  {
    String parse = processingCap.getAttributeNS
      ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "parse");
    
    // Both attributes are required. A missing attribute arrives as an empty string and fails here,
    // and parse is checked before generate.
    if (StringUtil.isNullEmptyOrBlank(parse))
    {
      throw new CPPAParserException("parse attribute is empty");
    }
    
    // The raw text is kept only long enough to convert it; only the boolean is stored.
    this.parse = MessageUtil.parseBoolean(parse);
    
    String generate = processingCap.getAttributeNS
      ("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "generate");
    
    if (StringUtil.isNullEmptyOrBlank(generate))
    {
      throw new CPPAParserException("generate attribute is empty");
    }
    
    this.generate = MessageUtil.parseBoolean(generate);
  }
  
	@Override
	protected Element populateElement(Document owningDocument) throws CPPAException
	{
    Element pc = createElement(owningDocument);

    NodeName parseName = new NodeName("parse", CPPAConstants.CPPA_NAMESPACE);
        
    // Both attributes are always written, as the literal "true" or "false", however the input was
    // spelled.
    pc.setAttributeNS
    	("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
    		parseName.getQualifiedName(), Boolean.toString(parse));
    
    NodeName generateName = new NodeName("generate", CPPAConstants.CPPA_NAMESPACE);
    
    pc.setAttributeNS
    	("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
    		generateName.getQualifiedName(), Boolean.toString(generate));
        
    return pc;
	}

	@Override
	protected NodeName getNodeName()
	{
		return new NodeName("ProcessingCapabilities", CPPAConstants.CPPA_NAMESPACE);
	}

}
