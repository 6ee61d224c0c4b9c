/*
 * Builds remote parties for a peer network, optionally subscribed to local parties through
 * authorize after persistence. Unlike other builders, it forces the cloneable flag to false when
 * the party object is created, so these parties are never auto-cloned after commit. The
 * constructors set either a single contact or a contact list, with or without communities.
 */
package com.elronor.collaboration.partyBuilders;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;

import java.util.Collection;
import java.util.List;

public class RemotePeerPartyBuilder extends AbstractRemotePartyBuilder<RemotePeerParty>
{
    public RemotePeerPartyBuilder()
    {
    }

    public RemotePeerPartyBuilder(String partyName, RoutingId routingId, Contact contact, boolean enabled, String userid)
    {
        setPartyName(partyName);
        setRoutingId(routingId);
        setContact(contact);
        setEnabled(enabled);
        setUserId(userid);
    }

    public RemotePeerPartyBuilder(String partyName, RoutingId routingId, List<Contact> contacts, boolean enabled, String userid)
    {
        setPartyName(partyName);
        setRoutingId(routingId);
        setEnabled(enabled);
        setUserId(userid);
        setContacts(contacts);
    }

    /**
     * Passing communities makes authorize add this peer's ID to each of those local parties.
     */
    public RemotePeerPartyBuilder(String partyName, RoutingId routingId, Contact contact, Collection<LocalParty> communities, boolean enabled, String userid)
    {
        setPartyName(partyName);
        setRoutingId(routingId);
        setContact(contact);
        setEnabled(enabled);
        setUserId(userid);
        setCommunities(communities);
    }

    public RemotePeerPartyBuilder(String partyName, RoutingId routingId, List<Contact> contacts, Collection<LocalParty> communities, boolean enabled, String userid)
    {
        setPartyName(partyName);
        setRoutingId(routingId);
        setEnabled(enabled);
        setUserId(userid);
        setCommunities(communities);
        setContacts(contacts);
    }

    @Override
    protected RemotePeerParty createPartyObject() throws PartyBuilderException
    {
        // This runs before addCommonPartyBits copies the flag, so it overrides any earlier
        // setCloneable(true). The stored party is therefore not cloneable, and the clone step
        // after commit is skipped even when autocloneNow is set.
        super.setCloneable(false);
        try
        {
            return PartyManagerFactory.getPartyManager().createRemotePeerParty();
        }
        catch (PartyManagerException ex)
        {
            throw new PartyBuilderException("Could not create a remote peer party object.", ex);
        }
    }

    @Override
    protected void addSpecialPartyBits() throws PartyBuilderException
    {
        authorize();
    }
}
