package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.ActorType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.SyncReplyModeType;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the MessagingCharacteristics element.  The CPA
 * MessagingCharacteristics element list the QoS for the business process running
 * over a specific Service-Action combination.<BR>
 * Example:
 * <PRE>
 *      &lt;tns:MessagingCharacteristics 
 *          tns:syncReplyMode="signalsOnly" 
 *          tns:ackRequested="always" 
 *          tns:ackSignatureRequested="never" 
 *          tns:duplicateElimination="always" 
 *			tns:actor="urn:oasis:names:tc:ebxml-msg:actor:nextmsh"/&gt;
 * </PRE> *
 */
public class MessagingCharacteristics extends AbstractCpaElement
{

    /**
     * This holds the value of the syncReplyMode attribute of the
     * MessagingCharacteristics element
     */
    private SyncReplyModeType syncReplyMode;
    /**
     * This holds the value of the ackRequested attribute of the
     * MessagingCharacteristics element
     */
    private MessagingCharacteristicsType ackRequested;
    /**
     * This holds the value of the ackSignatureRequested attribute of the
     * MessagingCharacteristics element
     */
    private MessagingCharacteristicsType ackSignatureRequested;
    /**
     * This holds the value of the duplicateElimination attribute of the
     * MessagingCharacteristics element
     */
    private MessagingCharacteristicsType duplicateElimination;
    /**
     * This holds the value of the actor attribute of the MessagingCharacteristics
     * element
     */
    private ActorType actor;

    /**
     * Constructs an empty MessagingCharacteristics instance
     */
    public MessagingCharacteristics()
    {
        // The no-argument constructor sets the same defaults that populateElement falls back to,
        // so a new instance serializes the same whether or not the setters are called. actor is
        // left null, so no actor attribute is written.
        super();
        syncReplyMode = SyncReplyModeType.NONE;
        ackRequested = MessagingCharacteristicsType.PER_MESSAGE;
        ackSignatureRequested = MessagingCharacteristicsType.PER_MESSAGE;
        duplicateElimination = MessagingCharacteristicsType.PER_MESSAGE;
    }

    /**
     * Constructs a MessagingCharacteristics instance using the values obtained from
     * the DOM element that is passed in.
     * 
     * @param messageChars The MessagingCharacteristics DOM instance that will be used
     * to populate the values of this class. This cannot be null
     * @throws CPPAParserException if there is a problem obtaining the values from
     * the messageChars element. This can occur because a required value was
     * missing or there is a problem with one of the values that was in the
     * messageChars element.
     */
    public MessagingCharacteristics(Element messageChars)
        throws CPPAParserException
    {
        // Unlike the no-argument constructor, no defaults are set here. Every field, actor
        // included, takes whatever the type lookups return for the attribute text. The base
        // constructor receives the element before any attribute is read.
        super(messageChars);
        parseMessagingCharacteristics(messageChars);
    }

    /**
     * Obtains the syncReplyMode value for this MessagingCharacteristics
     * 
     * @return the SyncReplyModeType
     */
    public SyncReplyModeType getSyncReplyMode()
    {
        return syncReplyMode;
    }

    /**
     * Sets the syncReplyMode value for this MessagingCharacteristics
     * 
     * @param syncReplyMode the SyncReplyModeType
     */
    public void setSyncReplyMode(SyncReplyModeType syncReplyMode)
    {
        this.syncReplyMode = syncReplyMode;
    }

    /**
     * Obtains the ackRequested value for this MessagingCharacteristics
     * 
     * @return the ackRequested value
     */
    public MessagingCharacteristicsType getAckRequested()
    {
        return ackRequested;
    }

    /**
     * Sets the ackRequested value for this MessagingCharacteristics
     * 
     * @param ackRequested the ackRequested value
     */
    public void setAckRequested(MessagingCharacteristicsType ackRequested)
    {
        this.ackRequested = ackRequested;
    }

    /**
     * Obtains the ackSignatureRequested value for this
     * MessagingCharacteristics
     * 
     * @return the ackSignatureRequested value
     */
    public MessagingCharacteristicsType getAckSignatureRequested()
    {
        return ackSignatureRequested;
    }

    /**
     * Sets the ackSignatureRequested value for this
     * MessagingCharacteristics
     * 
     * @param ackSignatureRequested the ackSignatureRequested value
     */
    public void setAckSignatureRequested(
        MessagingCharacteristicsType ackSignatureRequested)
    {
        this.ackSignatureRequested = ackSignatureRequested;
    }

    /**
     * Obtains the duplicateElimination value for this MessagingCharacteristics
     * 
     * @return the duplicateElimination value
     */
    public MessagingCharacteristicsType getDuplicateElimination()
    {
        return duplicateElimination;
    }

    /**
     * Sets the duplicateElimination value for this MessagingCharacteristics
     * 
     * @param duplicateElimination the duplicateElimination value
     */
    public void setDuplicateElimination(
        MessagingCharacteristicsType duplicateElimination)
    {
        this.duplicateElimination = duplicateElimination;
    }

    /**
     * Obtains the actor value for this MessagingCharacteristics
     * 
     * @return the actor value. This can be null to indicate that the actor was
     * not set
     */
    public ActorType getActor()
    {
        return actor;
    }

    /**
     * Sets the actor value for this MessagingCharacteristics
     * 
     * @param actor the actor value. This can be null to indicate that the actor
     * should not be set
     */
    public void setActor(ActorType actor)
    {
        this.actor = actor;
    }

    /**
     * Parses the MessagingCharacteristics element for its values
     * 
     * @param messageChars the MessagingCharacteristics DOM instance
     */
    private void parseMessagingCharacteristics(Element messageChars)
    {
        // obtain the syncReplyMode
        parseSyncReplyMode(messageChars);

        // obtain the ackRequested
        parseAckRequested(messageChars);

        // obtain the ackSignatureRequested
        parseAckSignatureRequested(messageChars);

        // obtain the duplicateElimination
        parseDuplicateElimination(messageChars);

        // obtain the actor
        parseActor(messageChars);
    }

    /**
     * Parses the MessagingCharacteristics element to determine the
     * syncReplyMode value.
     * 
     * @param messageChars the MessagingCharacteristics DOM instance
     */
    private void parseSyncReplyMode(Element messageChars)
    {
        // Under DOM Level 2, getAttributeNS returns an empty string, not null, for an absent
        // attribute. How a missing value maps to a mode is left to getSyncReplyModeType.
        String data = messageChars.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                "syncReplyMode");
        syncReplyMode = SyncReplyModeType.getSyncReplyModeType(data);
    }

    /**
     * Parses the MessagingCharacteristics element to determine the ackRequested
     * value.
     * 
     * @param messageChars the MessagingCharacteristics DOM instance
     */
    private void parseAckRequested(Element messageChars)
    {
        String data = messageChars.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                "ackRequested");
        // All three per-message attributes use this one lookup, so they accept the same set of
        // values.
        ackRequested = MessagingCharacteristicsType
                .getPerMessageCharacteristicsType(data);
    }

    /**
     * Parses the MessagingCharacteristics element to determine the
     * ackSignatureRequested value.
     * 
     * @param messageChars the MessagingCharacteristics DOM instance
     */
    private void parseAckSignatureRequested(Element messageChars)
    {
        String data = messageChars
                .getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                        "ackSignatureRequested");
        ackSignatureRequested = MessagingCharacteristicsType
                .getPerMessageCharacteristicsType(data);
    }

    /**
     * Parses the MessagingCharacteristics element to determine the
     * duplicateElimination value.
     * 
     * @param messageChars the MessagingCharacteristics DOM instance
     */
    private void parseDuplicateElimination(Element messageChars)
    {
        String data = messageChars
                .getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                        "duplicateElimination");
        duplicateElimination = MessagingCharacteristicsType
                .getPerMessageCharacteristicsType(data);
    }

    /**
     * Parses the MessagingCharacteristics element to determine the actor value.
     * 
     * @param messageChars the MessagingCharacteristics DOM instance
     */
    private void parseActor(Element messageChars)
    {
        String data = messageChars.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                "actor");
        // Whatever this lookup yields is kept as is. populateElement writes the actor attribute
        // only when the result is non-null.
        actor = ActorType.getActorType(data);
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
        if ((element == null)
                || (!("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd")
                        .equals(element.getNamespaceURI())))
        {
            // A null element returns false rather than throwing. So does any element whose
            // namespace URI is not the CPPA 2.0 schema URI.
            return false;
        }

        // this check to see that the element represents the correct type
        if (!("MessagingCharacteristics")
                .equals(element.getLocalName()))
        {
            // Only the local name is compared, so any namespace prefix is accepted.
            return false;
        }

        return true;
    }

    /**
     * Sets the values of this MessagingCharacteristics instance on the underlying
     * DOM instance.
     * 
     * @param owningDocument the owning document of the DOM instance
     * @return the DOM instance updated with values from this instance
     * @throws CPPAException if there is a problem creating the DOM instance
     */
    protected Element populateElement(Document owningDocument)
        throws CPPAException
    {
        // The element is created before the null defaults are filled in. Nothing is written to it
        // until all four required values are non-null.
        Element messageChars = createElement(owningDocument);

        // syncReplyMode is optional as there is a default value
        if (syncReplyMode == null)
        {
            // Null fields are replaced on this instance, not just in the output. After this call
            // the getters return the defaults instead of null.
            syncReplyMode = SyncReplyModeType.NONE;
        }

        // ackRequested is optional as there is a default value of Per Message
        if (ackRequested == null)
        {
            ackRequested = MessagingCharacteristicsType.PER_MESSAGE;
        }

        // ackSignatureRequested is optional as there is a default value of 
        //   Per Message
        if (ackSignatureRequested == null)
        {
            ackSignatureRequested = MessagingCharacteristicsType.PER_MESSAGE;
        }

        // duplicateElimination is optional as there is a default value of 
        //  Per Message
        if (duplicateElimination == null)
        {
            duplicateElimination = MessagingCharacteristicsType.PER_MESSAGE;
        }

        // The qualified name carries the prefix from NodeName. The namespace URI is passed
        // separately as a literal.
        NodeName nn = new NodeName("syncReplyMode",
                CPPAConstants.CPPA_NAMESPACE);
        messageChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                nn.getQualifiedName(), syncReplyMode.getValue());

        nn = new NodeName("ackRequested",
                CPPAConstants.CPPA_NAMESPACE);
        messageChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                nn.getQualifiedName(), ackRequested.getValue());

        nn = new NodeName("ackSignatureRequested",
                CPPAConstants.CPPA_NAMESPACE);
        messageChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                nn.getQualifiedName(), ackSignatureRequested.getValue());

        nn = new NodeName("duplicateElimination",
                CPPAConstants.CPPA_NAMESPACE);
        messageChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                nn.getQualifiedName(), duplicateElimination.getValue());

        // actor is optional
        if (actor != null)
        {
            // actor has no default, so a null actor leaves the attribute off the element.
            nn = new NodeName("actor",
                    CPPAConstants.CPPA_NAMESPACE);
            messageChars.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
                    nn.getQualifiedName(), actor.getValue());
        }
        return messageChars;
    }

    /**
     * Returns the name of the MessagingCharacteristics element
     * 
     * @return the NodeName instance of this instance
     */
    protected NodeName getNodeName()
    {
        return new NodeName("MessagingCharacteristics",
                CPPAConstants.CPPA_NAMESPACE);
    }
}
