package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the OverrideMshActionBinding CPP element.  
 * This associates a particular action to a specific channel which will be
 * used by the MSH 
 */
public class OverrideMshActionBinding extends AbstractCpaElement
{
    /**
     * action attribute value
     */
    private String action;
    /**
     * channelId attribute value
     */
    private String channelId;
    
    /**
     * Default Constructor
     */
    public OverrideMshActionBinding()
    {
    }

    /**
     * Constructor that creates an instance of this class and populates
     * it with the DOMs information.
     * 
     * @param override the DOM to use to populate this.
     * @throws CPPAParserException if a required value does not exist and 
     * this object cannot be completed populated.
     */
    public OverrideMshActionBinding(Element override)
        throws CPPAParserException
    {
        // action is parsed before channelId, so when both are missing only the action error is
        // reported. Both are required.
        super(override);
        parseAction(override);
        parseChannelId(override);
    }
    
    /**
     * Returns the action attribute
     * 
     * @return the action value
     */
    public String getAction()
    {
        return action;
    }
    
    /**
     * Sets the action value.  This attribute is required
     * 
     * @param action the desired action value
     */
    public void setAction(String action)
    {
        this.action = action;
    }
    
    /**
     * Returns the channelId value
     * 
     * @return the channelId
     */
    public String getChannelId()
    {
        return this.channelId;
    }
    
    /**
     * Sets the channelId value.  This attribute is required
     * 
     * @param channelId the desired channelId value
     */
    public void setChannelId(String channelId)
    {
        this.channelId = channelId;
    }

    /**
     * Parse the action attribute
     * 
     * @param override the DOM to parse
     * @throws CPPAParserException if the action attribute is missing or empty
     */
    private void parseAction(Element override) throws CPPAParserException
    {
        this.action = override.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "action");
        // A missing attribute comes back from getAttributeNS as an empty string. This check treats
        // that the same as whitespace-only text.
        if (StringUtil.isNullEmptyOrBlank(this.action))
        {
            throw new CPPAParserException(
                "action attribute is not present or is empty");
        }
    }

    /**
     * Parse the channelId attribute
     * 
     * @param override the DOM to parse
     * @throws CPPAParserException if the channelId attribute is missing or empty
     */
    private void parseChannelId(Element override) throws CPPAParserException
    {
        this.channelId = override.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "channelId");
        if (StringUtil.isNullEmptyOrBlank(this.channelId))
        {
            throw new CPPAParserException(
                "channelId attribute is not present or is empty");
        }
    }
    
    /**
     * {@inheritDoc}  Determines if this element is an OverrideMshActionBinding element.
     */
    protected boolean isCorrectType(Element element)
    {
        // check to see the namespace is correct
        if ((element == null)
                || (!("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd")
                        .equals(element.getNamespaceURI())))
        {
            return false;
        }

        // this check to see that the element represents the correct type
        if (!("OverrideMshActionBinding").equals(element.getLocalName()))
        {
            // Only the local name is compared, so any namespace prefix is accepted.
            return false;
        }

        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    protected Element populateElement(Document owningDocument)
        throws CPPAException
    {
        // validate the objects
        if (StringUtil.isNullEmptyOrBlank(this.action))
        {
            // The setters accept any value, so both required attributes are checked again before
            // anything is built. A null or blank value stops serialization, and that value appears
            // in the message.
            throw new CPPAException(
                "action attribute cannot be " + this.action);
        }
        if (StringUtil.isNullEmptyOrBlank(this.channelId))
        {
            throw new CPPAException(
                "channelId attribute cannot be " + this.channelId);
        }
        
        // Both attributes are always written; neither has a default.
        Element override = createElement(owningDocument);

        NodeName nn = new NodeName("action",
            CPPAConstants.CPPA_NAMESPACE);
        override.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            nn.getQualifiedName(), this.action);

        nn = new NodeName("channelId",
            CPPAConstants.CPPA_NAMESPACE);
        override.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            nn.getQualifiedName(), this.channelId);
        
        return override;
    }
    
    /**
     * Returns the NodeName value of this element
     * 
     * @return the value OverrideMshActionBinding element
     */
    protected NodeName getNodeName()
    {
        return new NodeName("OverrideMshActionBinding",
            CPPAConstants.CPPA_NAMESPACE);
    }
}
