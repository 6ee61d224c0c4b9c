/*
 * Stores two communities directly, then builds a partner through RemotePartyBuilder that only the
 * first community authorizes. A LocalPartyQuery filtered on the partner's id must return just that
 * community's name.
 */
package com.elronor.collaboration.query.party;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyBuilders.RemotePartyBuilder;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The communities that authorize a partner are found by the partner's id. (A community's
 * own builder asks the licence, so the communities are stored directly; the partner's builder
 * authorizes it as the partner wizard does.)
 */
public class LocalPartyQueryTest {

	/**
	 * Persists without committing, so the caller's transaction decides when the community is
	 * stored. Its routing id is the lowercased name, for example "querycommunity1".
	 */
	private static LocalParty community(EntityManager store, String name) throws Exception {
		LocalParty community = PartyManagerFactory.getPartyManager().createLocalParty();
		community.setPartyName(name);
		community.addRoutingId(new RoutingId(null, name.toLowerCase()));
		Contact contact = new Contact();
		contact.setName("Ann");
		community.setContact(contact);
		store.persist(community);
		return community;
	}

	@Test
	public void findsTheCommunitiesThatAuthorizeAPartner() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty authorizing = community(store, "QueryCommunity1");
		community(store, "QueryCommunity2");
		// Committed before the partner is built, so both communities are stored when the builder
		// refers to the first one.
		store.getTransaction().commit();
		Contact contact = new Contact();
		contact.setName("Bob");
		// The list holding only the first community is what authorizes the partner; the second
		// community is left out of it.
		RemoteParty partner = new RemotePartyBuilder("QueryPartner", new RoutingId(null, "querypartner"), contact,
				Arrays.asList(authorizing), true, null, true, false).createParty();

		LocalPartyQuery query = new LocalPartyQuery();
		query.setAuthorizedParty(partner.getId());
		// execute returns the matching communities as parties, whose names are collected below.
		List<Party> parties = query.getQuery().execute();
		List<String> names = new ArrayList<String>();
		for (Party party : parties) {
			names.add(party.getPartyName());
		}
		// An exact single-element list, so if the unauthorizing second community is returned, or
		// the authorizing one is missing, the test fails.
		assertEquals(Arrays.asList("QueryCommunity1"), names);
	}
}
