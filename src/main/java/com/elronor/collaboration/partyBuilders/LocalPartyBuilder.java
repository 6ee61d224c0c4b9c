/*
 * Builds ordinary local parties. Before the party object is obtained from the party manager, it
 * makes sure the global B2Bi client settings exist when messaging profiles are enabled. After the
 * party is persisted, it adds the party's action-tree entries and then its collaboration-tree
 * entries, and any rule-manager failure becomes a PartyBuilderException, which rolls back
 * createParty's transaction.
 */
package com.elronor.collaboration.partyBuilders;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.tradingengine.transport.b2bi.B2BiClientSettings;

import java.util.List;

import org.apache.log4j.Logger;

public class LocalPartyBuilder extends AbstractLocalPartyBuilder<LocalParty>
{
	private static final Logger logger = Logger.getLogger(LocalPartyBuilder.class.getName());
	
	public LocalPartyBuilder()
	{
	}

    public LocalPartyBuilder(String partyName, RoutingId routingId) {
        setPartyName(partyName);
        setRoutingId(routingId);
    }
    
	public LocalPartyBuilder(String partyName, RoutingId routingId, Contact contact, boolean enabled, String userid)
	{
		setPartyName(partyName);
		setRoutingId(routingId);
        setContact(contact);
        setEnabled(enabled);
        setUserId(userid);
	}

	/**
	 * The contacts are appended to the builder's own list, so a null or empty list leaves it
	 * unchanged.
	 */
	public LocalPartyBuilder(String partyName, RoutingId routingId, List<Contact> contacts, boolean enabled, String userid)
	{
		setPartyName(partyName);
		setRoutingId(routingId);
		setContacts(contacts);
        setEnabled(enabled);
        setUserId(userid);
	}

	@Override
	protected LocalParty createPartyObject() throws PartyBuilderException
	{
		try
		{
            // Runs inside createParty's open transaction, before the party object exists.
            createDefaultB2BiClientSettings();
			return PartyManagerFactory.getPartyManager().createLocalParty();
		}
		catch (PartyManagerException ex)
		{
			throw new PartyBuilderException("Could not create a local party object.", ex);
		}
	}

    protected void createDefaultB2BiClientSettings() {
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }

        logger.debug("Creating B2BiClientSettings for connection to b2bi connector");
        // Called only for its side effect, since the returned instance is discarded.
        B2BiClientSettings.getGlobalInstance();
    }

	@Override
	protected void addSpecialPartyBits() throws PartyBuilderException
	{
		logger.debug("Creating local party: " + getPartyName());
		try
		{
            // The action tree is written first; if the collaboration tree step then fails, the
            // action tree has already been updated through ActionManager, and only createParty's
            // own transaction is rolled back.
            createDefaultActionTree();
            createDefaultCollaborationTree();
		}
		catch (CollaborationManagerException e)
		{
			throw new PartyBuilderException("Could not complete the creation of a local party.", e);
		}
	}
}
