/*
 * Builds remote parties and, once the party is persisted, subscribes it to a set of local parties
 * ("communities"). It adds the remote party's ID to each community's authorized parties and
 * persists each community through the current entity manager. That is the same manager whose
 * transaction createParty opened, so the subscriptions commit or roll back with the party.
 */
package com.elronor.collaboration.partyBuilders;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public abstract class AbstractRemotePartyBuilder<T extends RemoteParty> extends PartyBuilder<T>
{
	private static final Logger logger = Logger.getLogger(AbstractRemotePartyBuilder.class.getName());
    /**
     * Null means no subscriptions are made; the setter stores the caller's collection reference.
     */
    private Collection<LocalParty> communities;

	public Collection<LocalParty> getCommunities()
	{
		return communities;
	}

	public void setCommunities(Collection<LocalParty> theCommunities)
	{
		communities = theCommunities;
	}

	protected void authorize()
	{
		// A null collection is skipped entirely, while an empty one only produces the debug line.
		if (communities == null) return;
        if (logger.isDebugEnabled()) logger.debug(
		    "Subscribing remote party '" + ((RemoteParty)theParty).getPartyName() +
		    "' to list of communities; size=" + communities.size());
		EntityManager hib = PersistenceUtil.currentEntityManager();
		for (LocalParty community : communities)
		{
            if (logger.isDebugEnabled()) logger.debug(
                "Subscribing '" + ((RemoteParty)theParty).getPartyName() +
                "' to '" + community.getPartyName() + "'");
			community.addAuthorizedParty(((RemoteParty)theParty).getId());
            if (logger.isDebugEnabled()) logger.debug(
                "Done subscribing '" + ((RemoteParty)theParty).getPartyName() +
                "' to '" + community.getPartyName() + "'");
            // Persisting each community makes its updated authorized list part of the pending
            // transaction.
            hib.persist(community);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T createParty() throws PartyBuilderException
	{
		return super.createParty();
	}
}
