package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the NamespaceSupported CPP element.  This element is
 * used to indicate the namespaces supported by the trading partner.<BR>
 * Example: <BR>
 * <PRE>
 *      &lt;tns:NamespaceSupported tns:location="http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd" tns:version="2.0"&gt;http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd&lt;/tns:NamespaceSupported&gt;
 * </PRE>
 * 
 * @see CollaborationProtocolProfile
 */
public class NamespaceSupported extends AbstractCpaElement
{

    /**
     * This holds the value of the location attribute
     */
    private String location;
    /**
     * This holds the value of the version attribute
     */
    private String version;
    /**
     * This holds the value of the location of the namespace being supported
     */
    private String namespace;

    /**
     * Creates a new instance of NamespaceSupported.
     */
    public NamespaceSupported()
    {
    }

    /**
     * Creates a new instance of NamespaceSupported. Using the values obtained
     * from the DOM element that is passed in.
     * 
     * @param namespace The Namespace DOM instance that will be used to populate
     * the values of this class. This cannot be null
     * @throws CPPAParserException This exception will be thrown if there was a
     * problem obtaining any of the values.
     */
    public NamespaceSupported(Element namespace) throws CPPAParserException
    {
        // The base constructor sees the element first. Parsing then fills location, version and
        // the text content, and throws if a required one is blank.
        super(namespace);
        parseNamespaceSupported(namespace);
    }

    /**
     * Obtains the location attribute
     * 
     * @return the location value
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Set the location for this NamespaceSupported
     * 
     * @param location the location to set this to. This cannot be null or empty
     */
    public void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * Obtains the version attribute
     * 
     * @return the version value
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Set the version for this NamespaceSupported
     * 
     * @param version the version to set this to. This can be null
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Obtains the namespace value which is describing the name of another XML
     * DTD/Schema being supported 
     *
     * @return the namespace value
     */
    public String getNamespace()
    {
        return namespace;
    }

    /**
     * Set the namespace value for this NamespaceSupported
     *
     * @param namespace the namespace to set this to. This cannot be null or empty
     */
    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    /**
     * This parses the NamespaceSupported element
     * 
     * @param namespace the DOM element to parse
     * @throws CPPAParserException if there is a problem with the values
     */
    private void parseNamespaceSupported(Element namespace)
        throws CPPAParserException
    {
        // location is read before version and the text content. A document missing both location
        // and text therefore reports the location error.
        parseLocation(namespace);
        parseVersion(namespace);

        // process the namespace
        this.namespace = XMLUtil.getChildCharacterData(namespace);
        // The text content is the supported namespace itself and is required. Text that is only
        // whitespace counts as empty.
        if (StringUtil.isNullEmptyOrBlank(this.namespace))
        {
            throw new CPPAParserException("NamespaceSupported element is empty");
        }
    }

    /**
     * Parses the location attribute of the NamespaceSupported element
     * 
     * @param namespace the DOM element to parse
     * @throws CPPAParserException if the location attribute is missing or empty
     */
    private void parseLocation(Element namespace) throws CPPAParserException
    {
        location = namespace
                .getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                        "location");

        if (StringUtil.isNullEmptyOrBlank(location))
        {
            throw new CPPAParserException(
                    "location attribute is not present or is empty");
        }
    }

    /**
     * Parses the version attribute of the NamespaceSupported element
     * 
     * @param namespace the DOM element to parse
     */
    private void parseVersion(Element namespace) 
    {
        // version is optional and never checked. An absent attribute is stored as an empty string,
        // which populateElement then leaves off.
        version = namespace
                .getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                        "version");
    }

    /**
     * Determine if this is the correct DOM type.
     * 
     * @param element the element to check
     * @return true if the element is ok otherwise false
     */
    protected boolean isCorrectType(Element element)
    {
        // check to see the namespace is correct
        if (element == null
                || (!("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd").equals(element
                        .getNamespaceURI())))
        {
            // A null element returns false rather than throwing. Only an element in the CPPA 2.0
            // schema namespace can match.
            return false;
        }

        // this check to see that the element represents the correct type
        if (!("NamespaceSupported")
                .equals(element.getLocalName()))
        {
            return false;
        }

        return true;
    }

    /**
     * Sets the values of this NamespaceSupported instance on the underlying
     * DOM instance.
     * 
     * @param owningDocument the owning document of the DOM instance
     * @return the DOM instance updated with values from this instance
     * @throws CPPAException if there is a problem creating the DOM instance
     */
    protected Element populateElement(Document owningDocument)
        throws CPPAException
    {
        // validate the instance data
        if (StringUtil.isNullEmptyOrBlank(location))
        {
            // Both required values are checked before any element is created. The message appends
            // the offending value, which may read as null or be blank.
            throw new CPPAException("location attribute value cannot be "
                    + location);
        }

        if (StringUtil.isNullEmptyOrBlank(this.namespace))
        {
            throw new CPPAException("NamespaceSupported element value cannot be "
                    + this.namespace);
        }

        Element nss = createElement(owningDocument);

        // set the location attribute
        NodeName nn = new NodeName("location",
                CPPAConstants.CPPA_NAMESPACE);
        // location is always written, since it was checked above.
        nss.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", nn.getQualifiedName(),
                location);

        // add the version if it exists
        if (!StringUtil.isNullEmptyOrBlank(version))
        {
            nn = new NodeName("version",
                    CPPAConstants.CPPA_NAMESPACE);
            // A blank version is left off rather than written as an empty attribute.
            nss.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", nn
                    .getQualifiedName(), version);
        }
        // set the element value
        XMLUtil.setText(nss, this.namespace);

        return nss;
    }

    /**
     * Returns the name of the NamespaceSupported element
     * 
     * @return the NodeName instance
     */
    protected NodeName getNodeName()
    {
        return new NodeName("NamespaceSupported",
                CPPAConstants.CPPA_NAMESPACE);
    }
}
