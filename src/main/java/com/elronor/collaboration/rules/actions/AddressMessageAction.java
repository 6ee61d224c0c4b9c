package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A message action to configure the sender and/or receiver partyid and/or
 * routing id of a message.
 * <p>
 * Only those ids that are specified on the action (ones with non-empty/non-whitespace strings) will be
 * modified on the message.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AddressMessageAction extends Action
{
    /**
     * The sender party id value to set the message to.
     */
    @Column(name = "SenderPartyId")
    private String senderPartyId = null;

    /**
     * The receiver party id value to set the message to.
     */
    @Column(name = "ReceiverPartyId")
    private String receiverPartyId = null;

    /**
     * The sender routing id value to set the message to.
     */
    @Column(name = "TrueSenderPartyId")
    private String senderRoutingId = null;

    /**
     * The receiver routing id value to set the message to.
     */
    @Column(name = "TrueReceiverPartyId")
    private String receiverRoutingId = null;

    /**
     * Creates a new <code>AddressMessageAction</code>.
     * @param senderPartyId The new value for the sender party id.
     * @param receiverPartyId The new value for the receiver party id.
     */
    public AddressMessageAction(String senderPartyId, String receiverPartyId)
    {
        // Values are stored as given, including null or blank ones. Those are ignored when the
        // action runs.
        this.senderPartyId = senderPartyId;
        this.receiverPartyId = receiverPartyId;
    }

    /**
     * Creates a new <code>AddressMessageAction</code>.
     * @param senderPartyId The new value for the sender party id.
     * @param receiverPartyId The new value for the receiver party id.
     */
    public AddressMessageAction(PartyId senderPartyId, PartyId receiverPartyId)
    {
        // Both arguments must be non-null. Only their string form is stored, because the columns
        // hold plain strings.
        this.senderPartyId = senderPartyId.toString();
        this.receiverPartyId = receiverPartyId.toString();
    }

    /**
     * Creates a new <code>AddressMessageAction</code>.
     */
    public AddressMessageAction()
    {
        // copy() relies on this no-argument constructor, and JPA needs it to load the entity.
        super();
    }

    /**
     * @return the contents of all the fields of this class as a <code>String</code>.
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Only null ids are left out. Empty or blank ids still appear even though doAction ignores
        // them.
        StringBuilder sb = new StringBuilder(super.toString());
        if (getSenderPartyId() != null)
        {
            sb.append(", senderPartyId=").append(getSenderPartyId());
        }
        if (getReceiverPartyId() != null)
        {
            sb.append(", receiverPartyId=").append(getReceiverPartyId());
        }
        if (getSenderRoutingId() != null)
        {
            sb.append(", senderRoutingId=").append(getSenderRoutingId());
        }
        if (getReceiverRoutingId() != null)
        {
            sb.append(", receiverRoutingId=").append(getReceiverRoutingId());
        }
        return sb.toString();
    }

    /**
     * @return a new <code>AddressMessageAction</code> with the contents of this one.
     * @see Action#copy()
     */
    public Object copy()
    {
        // A new instance is created here and filled by copyInto, so subclasses can reuse copyInto
        // on their own instances.
        Action theCopy = new AddressMessageAction();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * @see Action#copyInto(java.lang.Object)
     *      copyInto(Object)
     */
    public void copyInto(Object destination)
    {
        if (destination == null) { return; }
        // A null destination is ignored, but any destination that is not an AddressMessageAction
        // fails here with a ClassCastException.
        AddressMessageAction theCopy = (AddressMessageAction) destination;
        theCopy.setSenderPartyId(getSenderPartyId());
        theCopy.setReceiverPartyId(getReceiverPartyId());
        theCopy.setSenderRoutingId(getSenderRoutingId());
        theCopy.setReceiverRoutingId(getReceiverRoutingId());
        // The base class fields are copied after this class's four ids, so the copy is complete
        // only once this call returns.
        super.copyInto(destination);
    }

    /**
     * Gets the sender party id value to set the message to.
     * @return the sender party id.
     */
    public String getSenderPartyId()
    {
        return senderPartyId;
    }

    /**
     * Sets the sender party id value to set the message to.
     * @param senderPartyId The new sender party id.
     */
    public void setSenderPartyId(String senderPartyId)
    {
        this.senderPartyId = senderPartyId;
    }

    /**
     * Gets the receiver party id value to set the message to.
     * @return the receiver party id.
     */
    public String getReceiverPartyId()
    {
        return receiverPartyId;
    }

    /**
     * Sets the receiver party id value to set the message to.
     * @param receiverPartyId The new receiver party id.
     */
    public void setReceiverPartyId(String receiverPartyId)
    {
        this.receiverPartyId = receiverPartyId;
    }

    /**
     * Gets the sender routing id value to set the message to.
     * @return the sender routing id.
     */
    public String getSenderRoutingId()
    {
        return senderRoutingId;
    }

    /**
     * Sets the sender routing id value to set the message to.
     * @param senderRoutingId The new sender routing id.
     */
    public void setSenderRoutingId(String senderRoutingId)
    {
        this.senderRoutingId = senderRoutingId;
    }

    /**
     * Gets the receiver routing idvalue to set the message to.
     * @return the receiver routing id.
     */
    public String getReceiverRoutingId()
    {
        return receiverRoutingId;
    }

    /**
     * Sets the receiver routing id id value to set the message to.
     * 
     * @param receiverRoutingId
     *                        The new receiver routing id.
     */
    public void setReceiverRoutingId(String receiverRoutingId)
    {
        this.receiverRoutingId = receiverRoutingId;
    }

    /**
     * Sets the receiver routing id to reroute to thepartyspecified by
     * <code>rerouteToPartyId</code>.
     * @param rerouteToPartyId The <code>PartyId</code> of theparty
     *        that will be the new receiver routing id.
     */
    public void setRerouteToParty(String rerouteToPartyId)
    {
        // A null, empty or blank id clears the reroute target instead of looking anything up.
        if (StringUtil.isNullEmptyOrBlank(rerouteToPartyId))
        {
            this.receiverRoutingId = null;
        }
        else
        {
            try
            { // Retrieve the party from the db.
                // The lookup here is by party id, while getRerouteToParty looks up by routing id,
                // so the round trip goes through the party's default routing id.
                Party party = PartyManagerFactory.getPartyManager()
                        .getPartyById(new PartyId(rerouteToPartyId));
                if (party != null && party.getDefaultRoutingId() != null)
                {
                    // A party that exists but has no default routing id leaves the current
                    // receiver routing id as it was. The Party overload clears it in that case.
                    this.receiverRoutingId = party.getDefaultRoutingId().getId(); 
                }
            }
            catch (PartyManagerException pme)
            {
                // There is no such party.
                this.receiverRoutingId = null;
            }
        }
    }

    /**
     * Sets the receiver routing id to reroute to the
     * <code>rerouteToParty</code>.
     * @param rerouteToParty The <code>Party</code> whose default routing id
     *        will be the new receiver routing id.
     */
    public void setRerouteToParty(Party rerouteToParty)
    {
        if (rerouteToParty != null && rerouteToParty.getDefaultRoutingId() != null)
        {
            this.receiverRoutingId = rerouteToParty.getDefaultRoutingId().getId();
        }
        else
        {
            // A null party, or a party without a default routing id, clears the reroute target.
            this.receiverRoutingId = null;
        }
    }

    /**
     * Gets the <code>Party</code> that this message will be rerouted to.
     * @return The <code>Party</code> that the reroute will go to.
     */
    public Party getRerouteToParty()
    {
        Party rrTp = null;

        // Ensure that it is set.
        if (!StringUtil.isNullEmptyOrBlank(receiverRoutingId))
        {
            try
            { // Retrieve the party object from the DB.
                // The party is looked up by the stored routing id. Null is returned when the id is
                // blank or the lookup throws.
                rrTp = PartyManagerFactory.getPartyManager().getPartyByRoutingId(receiverRoutingId);
            }
            catch (PartyManagerException pme)
            {
                // There is no such party.
                rrTp = null;
            }
        }

        return rrTp;
    }

    /**
     * Executes the action. This will set the specified party ids and routing ids on the message.
     * @param messageContext The context for this action, used to get the
     *        current message.
     * @return The contexts to continue message processing under; only the
     *         given context.
     * @throws ActionException when the action fails.
     * @see Action#doAction(MessageContext)
     */
    protected MessageContext[] doAction(MessageContext messageContext) throws ActionException
    {
        //
        // Get the message from the context.
        //
        MessageContext[] results = { messageContext };
        // The same context is returned unchanged after the message is updated in place, so
        // processing continues on one path only.
        Message message = messageContext.getMessage();

        //
        // Proceed only if the receiverPartyId is set.
        //
        if (!StringUtil.isNullEmptyOrBlank(receiverPartyId))
        {
            // Null, empty or blank values are skipped, so the message keeps its existing id. This
            // action can replace an id on a message but never clear one.
            message.setReceiverPartyId(new PartyId(receiverPartyId));
        }

        //
        // Proceed only if the senderPartyId is set.
        //
        if (!StringUtil.isNullEmptyOrBlank(senderPartyId))
        {
            message.setSenderPartyId(new PartyId(senderPartyId));
        }

        //
        // The routing ids are set with an empty organization.
        //
        // Proceed only if the receiverRoutingId is set.
        //
        if (!StringUtil.isNullEmptyOrBlank(receiverRoutingId))
        {
            // Only the id string is persisted for a routing id, so it is rebuilt here with an
            // empty organization.
            message.setReceiverRoutingId(new RoutingId("", receiverRoutingId));
        }

        //
        // Proceed only if the senderRoutingId is set.
        //
        if (!StringUtil.isNullEmptyOrBlank(senderRoutingId))
        {
            message.setSenderRoutingId(new RoutingId("", senderRoutingId));
        }


        //
        // Let the route engine continuue the processing of
        // the message under this context.
        //
        return results;
    }
}
