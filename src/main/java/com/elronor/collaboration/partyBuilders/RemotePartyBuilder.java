/*
 * Builds ordinary remote parties. The constructors can also set the cloning flags and the local
 * parties the new party is subscribed to. The party object comes from the party manager. After
 * persistence, the only extra step is authorize, which adds the party to each community's
 * authorized list inside the same transaction.
 */
package com.elronor.collaboration.partyBuilders;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;

import java.util.Collection;
import java.util.List;

public class RemotePartyBuilder extends AbstractRemotePartyBuilder<RemoteParty> {

    public RemotePartyBuilder() {
    }

    public RemotePartyBuilder(String partyName, RoutingId routingId) {
        setPartyName(partyName);
        setRoutingId(routingId);
    }

    /**
     * With cloneable and autoCloneNow both true, createParty clones the party through PeerNetwork
     * after commit.
     */
    public RemotePartyBuilder(String partyName, RoutingId routingId, Contact contact, Collection<LocalParty> communities, boolean enabled, String userid, boolean cloneable, boolean autoCloneNow) {
        setPartyName(partyName);
        setRoutingId(routingId);
        setContact(contact);
        setEnabled(enabled);
        setUserId(userid);
        setCloneable(cloneable);
        setAutocloneNow(autoCloneNow);
        setCommunities(communities);
    }

    public RemotePartyBuilder(String partyName, RoutingId routingId, List<Contact> contacts, Collection<LocalParty> communities, boolean enabled, String userid, boolean cloneable, boolean autoCloneNow) {
        setPartyName(partyName);
        setRoutingId(routingId);
        setEnabled(enabled);
        setUserId(userid);
        setCloneable(cloneable);
        setAutocloneNow(autoCloneNow);
        setCommunities(communities);
        // The contacts are appended to the builder's list, and the first of them becomes the
        // primary contact because this constructor sets no single contact.
        setContacts(contacts);
    }

    @Override
    protected RemoteParty createPartyObject() throws PartyBuilderException {
        try {
            return PartyManagerFactory.getPartyManager().createRemoteParty();
        } catch (PartyManagerException ex) {
            throw new PartyBuilderException("Could not create a remote party object.", ex);
        }
    }

    @Override
    protected void addSpecialPartyBits() throws PartyBuilderException {
        // With no communities set, nothing is added beyond the persisted party.
        authorize();
    }
}
