package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Reference;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigConstants;
import com.elronor.xml.util.Namespace;
import com.elronor.xml.util.NodeName;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>ProcessSpecification</code> represents <code>ProcessSpecification</code> element 
 * of <code>CPP</code> or <code>CPA</code> documents.
 * 
 * ProcessSpecification is the mechanism that the parties use to delegate the interpretation of the agreed 
 * behavior to an execution engine that understands a process specification language. ProcessSpecification 
 * uses <code>xlink:href</code> to reference one or more process specification definitions, maintained possibly 
 * outside the CPP/CPA document. Each process specification definition references the same underlying 
 * definition.
 * 
 */
public class ProcessSpecification extends AbstractCpaElement
{
  /**
   * ProcessSpecification name.
   */
	private String name;

	/**
   * ProcessSpecification version.
   */
  private String version;

  /**
   * Reference to an external ProcessSpecification definition. 
   */
  private String xlinkHref;
	
  /**
   * XLink type. The value can only be "simple" or it can be missing.
   */
  private String xlinkType;
  
  /**
   * Universally Unique Identifier (UUID) of the process specification.
   */
  private String uuid;
  
  /**
   * ProcessSpecification digital signature and possible certificate information.
   */
  private List references = new LinkedList();
  
  /**
	 * Constructor.
	 */
  public ProcessSpecification() 
  {
  }
  
  /**
	 * Constructor initialized with the appropriate DOM element representation of this 
	 * class. <p>
	 * 
	 * Throws CPPAParserException if the passed element is not the correct 
	 * type as given by the value returned by the <code>getNodeName</code> method. 
	 *  	
	 * @param processSpecification
	 * @throws CPPAParserException
   * @see CPPAParserException
   */
  public ProcessSpecification(Element processSpecification) throws CPPAParserException
  {
    super(processSpecification);
  	
  	// Attributes are parsed before the ds:Reference children, so a missing name or version fails
  	// before any reference is built.
  	parseProcessSpecification(processSpecification);
  }
  
  /**
   * Returns XLink type of ProcessSpecification.
   * 
   * @return XLink type of ProcessSpecification.
   */
  public String getXlinkType() 
  {
		return xlinkType;
	}

  /**
   * Sets the value of an XLink type of a ProcessSpecification to a given string. 
   * Ideally it should be "simple", though it can be missing.
   * 
   * @param type ProcessSpecification XLink type.
   */
  public void setXlinkType(String type) 
  {
		this.xlinkType = type;
	}

  /**
   * Returns URI reference to external ProcessSpecification definition.
   * 
   * @return Reference to an external ProcessSpecification definition.
   */
	public String getXlinkHref() 
	{
		return xlinkHref;
	}

  /**
   * Sets ProcessSpecification reference. This reference is used in first (ProcessSpecification) 
   * XmldsigReference representation of this ProcessSpecification.
   * 
   * @param href ProcessSpecification external reference.
   */
	public void setXlinkHref(String href) 
	{
		this.xlinkHref = href;
	}

	/**
   * Returns a ProcessSpecification name.
   * 
   * @return ProcessSpecification name.
   */
  public String getName()
	{
		return this.name;
	}

	/**
   * Sets a ProcessSpecification name.
   * 
   * @param name ProcessSpecification name to be set.
   */
  public void setName(String name)
	{
		this.name = name;
	}

	/**
   * Returns a ProcessSpecification version.
   * 
   * @return ProcessSpecification version.
   */
  public String getVersion()
	{
		return this.version;
	}

	/**
   * Sets a ProcessSpecification version.
   * 
   * @param version ProcessSpecification version to be set.
   */
  public void setVersion(String version)
	{
		this.version = version;
	}

  /**
   * Returns the Universally Unique Identifier (UUID) of the process-specification definition document.
   * 
   * @return UUID.
   */
  public String getUUID() 
  {
    return uuid;
  }

  /**
   * Sets the Universally Unique Identifier (UUID) of the process-specification definition document.
   * 
   * @param uuid Universally Unique Identifier
   */
  public void setUUID(String uuid) 
  {
    this.uuid = uuid;
  }

  /**
   * Returns all <code>ProcessSpecification</code> signature <code>References</code>' object wrappers collection.
   * Note: this collection returns empty collection instead of null if ProcessSpecification element
   * does not contain any signature Reference elements.
   * 
   * @return references collection.
   */
  public Collection getReferences() 
  {
    // This is the live list: callers can add or remove entries, and those changes show up in
    // populateElement and getSingingInfo.
    return references;
  }

  /**
   * Returns all <code>ProcessSpecification</code> signature <code>References</code>' object wrappers unmodifiable 
   * collection.
   *  Note: this collection returns empty collection instead of null if ProcessSpecification element
   *  does not contain any signature Reference elements.
   * 
   * @return references unmodifiable collection.
   */
  public Collection getXmldsigReferences() 
  {
    // This is a read-only view of the same list. Later changes through getReferences or
    // addAllReferences are still visible through it.
    return Collections.unmodifiableCollection(references);
  }

  /**
   * Parses a given ProcessSpecification element.
   * 
   * @param processSpecification
   * @throws CPPAParserException
   */
  private void parseProcessSpecification(Element processSpecification) throws CPPAParserException
  {
  	parseProcessSpecificationAttributes(processSpecification);
    parseReferences(processSpecification);
  }
  
  /**
   * Parses ProcessSpecification attributes.
   * 
   * @param processSpecification
   * @throws CPPAParserException
   */
  private void parseProcessSpecificationAttributes(Element processSpecification) throws CPPAParserException
  {
    // name and version are required when parsing. xlink:type, xlink:href and uuid are optional
    // here, although populateElement later refuses a blank href.
    parseName(processSpecification);
    parseVersion(processSpecification);
		
  	// Absent attributes come back as empty strings, so a parsed object without an href cannot be
  	// written back out until setXlinkHref is called.
  	this.xlinkType = processSpecification.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), "type");
  	this.xlinkHref = processSpecification.getAttributeNS(CPPAConstants.XLINK_NAMESPACE.getURI(), "href");
  	this.uuid = processSpecification.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "uuid");
  }
  
  /**
   * Parses ProcessSpecification name attribute.
   * 
   * @param processSpecification
   * @throws CPPAParserException
   */
  private void parseName(Element processSpecification) throws CPPAParserException
  {
  	// name must be qualified with the CPPA namespace; an unprefixed name attribute counts as
  	// missing.
  	this.name = processSpecification.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "name");
  	
  	if (StringUtil.isNullEmptyOrBlank(this.name)) 
    {
      throw new CPPAParserException("name attribute is not present or is empty");
    }
  }
  
  /**
   * Parses ProcessSpecification version attribute.
   * 
   * @param processSpecification
   * @throws CPPAParserException
   */
  private void parseVersion(Element processSpecification) throws CPPAParserException
  {
  	this.version = processSpecification.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "version");
  	
  	if (StringUtil.isNullEmptyOrBlank(this.version)) 
    {
      throw new CPPAParserException("version attribute is not present or is empty");
    }
  }
  
  /**
   * Parses a list of ProcessSpecification's signature references.
   * 
   * @param processSpecification
   * @throws CPPAParserException
   */
  private void parseReferences(Element processSpecification) throws CPPAParserException
  {
    // getElementsByTagNameNS searches all descendants, not just direct children, and returns them
    // in document order. Nested ds:Reference elements are collected as well.
    NodeList nodeList = processSpecification.getElementsByTagNameNS(
      XmldsigConstants.XMLDSIG_NAMESPACE.getURI(), "Reference");
    
    // Any failure while wrapping a reference is rethrown as a parser exception, which aborts
    // construction of the whole object.
    try
    {
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        Reference ref = new Reference((Element)nodeList.item(i));
        references.add(ref);
      }
    }
    catch (Exception e)
    {
      throw new CPPAParserException(e);
    }
  }
  
  @Override
  protected boolean isCorrectType(Element element)
  {
  	return (
  		(element != null) 
		  && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) 
		  && "ProcessSpecification".equals(element.getLocalName()));
  }
  
  /**
   * Generates ProcessSpecification DOM node associated with this object, using the 
   * default CPPA namespace.
   *
   * <p>Here is ProcessSpecification layout:<code>
   *   &lt;ProcessSpecification
   *     xmlns="http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd"
   *     name = "specification ID"
   *     version = "specification version"
   *     uuid = "specification UUID"
   *     xlink:type = "simple"
   *     xlink:href = "http://external.download.example"&gt;
   *       &lt;!-- Number of signature references: [0 .. n] --&gt;
   *       &lt;ds:Reference/&gt;
   *  &lt;/ProcessSpecification&gt;
   *</code></p>
   * 
   * @param owningImpl the instantiated XML implementation of the owning CPP document.
   * 
   * @return specification DOM element node
   * 
   * @throws CPPAException if this object does not have all the required property values.
   */
  @Override
  public Element populateElement(Document owningImpl) throws CPPAException
  {
    // A null prefix keeps CPPA_NAMESPACE unchanged.
    return populateElement(owningImpl, null);
  }
  
  /**
   * Generates ProcessSpecification DOM node associated with this object.
   *
   * <p>Here is ProcessSpecification layout:<code>
   *  &lt;ProcessSpecification
   *   xmlns:prefix="http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd" 
   *   prefix:name = "TestProcessSpecificationName"
   *   prefix:version = "1.1"
   *   prefix:uuid = "60698c28-6a5b-4b7b-b5aa-cbf023ee89d7"
   *   xlink:type = "simple"
   *   xlink:href = "http://external.download.example"&gt;
   *     &lt;!-- Number of signature references: [0 .. n] --&gt;
   *     &lt;ds:Reference/&gt;
   *  &lt;/ProcessSpecification&gt;
   *</code></p>
   *  <p>
   *  Note: ProcessSpecification element does not have any child nodes
   *  except the signature references in this implementation.
   *  </p>
   * 
   * @param owningImpl the instantiated XML implementation of the owning CPP document
   * @param namespacePrefix namespace prefix to use with this ProcessSpecification 
   *  CPPA namespace instead of using default one (basically make 
   *  ProcessSpecification have prefix on the root element).
   * @return specification DOM element node
   * @throws CPPAException if this object does not have all the required property values.
   */
  public Element populateElement(Document owningImpl, String namespacePrefix)
      throws CPPAException
  {
      Namespace namespace = CPPAConstants.CPPA_NAMESPACE;
    
      // A blank or whitespace-only prefix is ignored in the same way as null.
      if (!(StringUtil.isNullEmptyOrBlank(namespacePrefix)))
      {
          // If the caller sent a prefix for the tp: element, use it.
          namespace = new Namespace(namespacePrefix, "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");
      }
    
    // All required values are checked before the element is created. The message appends the
    // rejected value, so it reads "null" for an unset field.
    if (StringUtil.isNullEmptyOrBlank(name))
    {
      throw new CPPAException("name attribute value cannot be " + name);
    }
    if (StringUtil.isNullEmptyOrBlank(version))
    {
      throw new CPPAException("version attribute value cannot be " + version);
    }
    if (StringUtil.isNullEmptyOrBlank(xlinkHref))
    {
      throw new CPPAException("xlink:href attribute value cannot be " + xlinkHref);
    }
        
    Element processSpec = createElement(owningImpl);
    
    // The element takes the prefix of the chosen namespace. name, version and uuid below use the
    // same namespace, so the element and its attributes share one prefix.
    processSpec.setPrefix(namespace.getPrefix());

    NodeName nameName = new NodeName("name", namespace);
    
        processSpec.setAttributeNS
        	("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
        		nameName.getQualifiedName(), name);
    	
	    NodeName versionName = new NodeName("version", namespace);
	    
      processSpec.setAttributeNS
      	("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
      		versionName.getQualifiedName(), version);

	    // href is always written, but xlink:type and uuid only when non-blank.
	    NodeName hrefName = new NodeName("href", CPPAConstants.XLINK_NAMESPACE);
	    
        processSpec.setAttributeNS
        	(CPPAConstants.XLINK_NAMESPACE.getURI(), 
        		hrefName.getQualifiedName(), xlinkHref);
        
              
    if (!StringUtil.isNullEmptyOrBlank(xlinkType))
    {
	    NodeName typedName = new NodeName("type", CPPAConstants.XLINK_NAMESPACE);
	    
        processSpec.setAttributeNS
        	(CPPAConstants.XLINK_NAMESPACE.getURI(), 
        		typedName.getQualifiedName(), xlinkType);
    }
    
    if (!StringUtil.isNullEmptyOrBlank(uuid))
    {
	    NodeName uuidName = new NodeName("uuid", namespace);
	    
        processSpec.setAttributeNS
        	("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", 
        		uuidName.getQualifiedName(), uuid);
    }
    
    // Children are appended in list order. After addAllReferences, the external process
    // specification reference therefore comes first.
    for (Iterator it = references.iterator(); it.hasNext();)
    {
      Reference reference;
      
      try
      {
        // The catch turns a non-Reference entry in the list into a CPPAException. Exceptions from
        // reference.populateElement are not wrapped and propagate unchanged.
        reference = (Reference) it.next();
      }
      catch (Throwable e)
      {
        throw new CPPAException(
          "Exception creating new Reference." + e.getMessage(), e);
      }
      processSpec.appendChild(reference.populateElement(owningImpl));
    }
    
    return processSpec;
  }
  
  /**
   * Generates signature references elements for this ProcessSpecification. Note: references 
   * collection is cleared before any new Reference elements are added to it!
   * 
   * @param owningDocument owning CPP/CPA document instance.
   */
  public void addAllReferences(Document owningDocument) throws CPPAException
  {
    // Any parsed or previously added references are discarded. The list is rebuilt with the
    // reference for xlinkHref first, followed by the references that follow from it.
    references.clear();
    
    // Adds ProcessSpecification external reference
    Reference reference = new Reference(null, this.xlinkHref);
    reference.setDefaultCpaProcessSpecificationReference();
    references.add(reference);
    
    // Adds the references that follow from the external reference.
    references.addAll(reference.getAllSubsequentReferences());
  }  

	@Override
	protected NodeName getNodeName()
	{
	  return new NodeName("ProcessSpecification", CPPAConstants.CPPA_NAMESPACE);
	}
	
  /**
   * Gets signing data string of this ProcessSpecification and its signature references.
   * 
   * @return Signing data String.
   * @throws XMLSignatureException
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws CPPAException
   */
  public String getSingingInfo() throws XMLSignatureException, IOException,
      ParserConfigurationException, CPPAException
  {
    // Example: with uuid "u1" and no references, the result is "ProcessSpecification with uuid:
    // u1\n has no ds:Reference element.". An unset uuid prints as "null".
    StringBuffer buffer = new StringBuffer();

    buffer.append("ProcessSpecification with uuid: ").append(uuid).append(
        '\n');
    if (references.size() > 0)
    {
      for (Iterator it = references.iterator(); it.hasNext();)
      {
        Reference reference = (Reference) it.next();
        buffer.append(reference.getSigningInfo());
      }
    }
    else
    {
      buffer.append(" has no ds:Reference element.");
    }

    return buffer.toString();
  }
  
}
