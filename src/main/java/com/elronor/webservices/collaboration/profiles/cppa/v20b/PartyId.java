package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the PartyId element.  The CPA PartyId element is used to
 * identify a party.<BR>
 * Example:
 * <PRE>
 *      &lt;tns:PartyId tns:type="DUNS"&gt;123456789&lt;/tns:PartyId&gt;
 * </PRE>
 */
public class PartyId extends AbstractCpaElement
{

    /**
     * This holds the value of the type attribute of the PartyId element
     */
    String type;
    /**
     * This holds the value of the PartyId element
     */
    String id;

    /**
     * A flag used to tell the parser whether a non-URI id requires the type
     * attribute
     */
    private boolean validate;

    /**
     * Creates an empty PartyId instance
     */
    public PartyId()
    {
        super();
    }

    /**
     * Creates a new PartyId instance using the desired values
     * 
     * @param id the id value
     * @param type the type attribute
     */
    public PartyId(String id, String type)
    {
        // This constructor does no checks and leaves validate false. A blank id is only caught
        // when populateElement runs.
        this.id = id;
        this.type = type;
    }

    /**
     * Creates a PartyId instance using the values obtained from
     * the DOM element that is passed in.
     * 
     * @param partyId The PartyId DOM instance that will be used
     * to populate the values of this class. This cannot be null
     * @throws CPPAParserException if there is a problem obtaining the values from
     * the partyId element. 
     */
    public PartyId(Element partyId) throws CPPAParserException
    {
        // Parsing from a DOM element validates by default.
        this(partyId, true);
    }
    
    /**
     * Creates a PartyId instance using the values obtained from
     * the DOM element that is passed in.
     * 
     * @param partyId The PartyId DOM instance that will be used
     * to populate the values of this class. This cannot be null
     * @param validate perform extra validation when true
     * @throws CPPAParserException if there is a problem obtaining the values from
     * the partyId element. This can occur because a required value was
     * missing or there is a problem with one of the values that was in the
     * partyId element.
     */
    public PartyId(Element partyId, boolean validate) throws CPPAParserException
    {
        super(partyId);
        
        // validate must be set before parsing, because parsePartyIdType reads it.
        this.validate = validate;
        
        parsePartyId(partyId);
        // The id must be parsed first, because the type check tests whether this.id is a URI.
        parsePartyIdType(partyId);
    }

    /**
     * Obtains the type value for this PartyId
     * 
     * @return the type value
     */
    public String getType()
    {
        return this.type;
    }

    /**
     * Sets the type value for this PartyId
     * 
     * @param type the type value
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Obtains the id value for this PartyId
     * 
     * @return the id value
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Sets the id value of this PartyId
     * 
     * @param id the id value
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Parses the PartyId element for its desired value
     * 
     * @param partyId the PartyId element
     * @throws CPPAParserException if the id is empty
     */
    private void parsePartyId(Element partyId) throws CPPAParserException
    {
        // obtain the PartyId
        this.id = XMLUtil.getChildCharacterData(partyId);
        // Character data that is missing or only whitespace fails here, before the type is looked
        // at.
        if (StringUtil.isNullEmptyOrBlank(this.id))
        {
            throw new CPPAParserException("PartyId is empty");
        }
    }

    /**
     * Parses the PartyId element to determine and set the type
     * 
     * @param partyId the PartyId element
     * @throws CPPAParserException the type attribute is null when the id value is
     * not a URI value and validation is on
     */
    private void parsePartyIdType(Element partyId) throws CPPAParserException
    {
        // determine the partyId type.  This value is allowed to be null if
        // the other party is specifying the party id as a URI
        this.type = partyId.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                "type");

        // determine if the actual partyid is a URI
        boolean isURI = MessageUtil.isURI(this.id);

        // if it is not a URI the the type must be none null
        if (!isURI && StringUtil.isNullEmptyOrBlank(this.type) && this.validate)
        {
            // A type is required only when the id is not a URI and validation is on. For a non-URI
            // id, tns:type="DUNS" passes. An absent type fails when validate is true and is kept
            // as an empty string when validate is false.
            throw new CPPAParserException("PartyId " + this.id
                    + " is not a URI so the type attribute cannot be null");
        }
    }

    /**
     * Determines if the Element is a PartyId type
     * 
     * @param element the Element to check
     * @return true if the element is a PartyId, false otherwise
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
        if (!("PartyId").equals(element
                .getLocalName()))
        {
            return false;
        }

        return true;
    }

    /**
     * Set the values on the specified Document.
     * 
     * @param owningDocument the document to set the values on
     * @return the Element once the values are set
     * @throws CPPAException if there is an error populating the DOM
     */
    protected Element populateElement(Document owningDocument)
        throws CPPAException
    {
        // validate the id value
        if (StringUtil.isNullEmptyOrBlank(this.id))
        {
            // Only the id is required on output. The URI rule for the type is not checked again
            // here.
            throw new CPPAException("PartyId element value cannot be "
                    + this.id);
        }

        Element partyId = createElement(owningDocument);

        // if the type is set set it
        if (!StringUtil.isNullEmptyOrBlank(this.type))
        {
            // A blank or absent type is left off rather than written as an empty attribute.
            NodeName nn = new NodeName("type",
                    CPPAConstants.CPPA_NAMESPACE);
            partyId.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", nn
                    .getQualifiedName(), this.type);
        }
        // The id is written as the element's text content.
        XMLUtil.setText(partyId, this.id);

        return partyId;
    }

    /**
     * Returns the PartyId element name
     * 
     * @return the PartyId name instance
     */
    protected NodeName getNodeName()
    {
        return new NodeName("PartyId",
                CPPAConstants.CPPA_NAMESPACE);
    }
}
