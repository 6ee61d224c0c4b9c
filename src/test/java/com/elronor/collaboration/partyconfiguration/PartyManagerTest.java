package com.elronor.collaboration.partyconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A community and a partner made by the party manager and stored on the installed schemas, found
 * back through it by name, by routing id and by id. (The party builders check the licence first.)
 */
public class PartyManagerTest {

	@Test
	public void findsACreatedCommunityAndPartnerBack() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PartyManager manager = PartyManagerFactory.getPartyManager();
		// as PartyBuilder.createParty does: the local party's PSEs join the current transaction
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = manager.createLocalParty();
		community.setPartyName("Community1");
		community.addRoutingId(new RoutingId(null, "community1"));
		community.setContact(contact("Ann"));
		store.persist(community);
		RemoteParty partner = manager.createRemoteParty();
		partner.setPartyName("Partner1");
		partner.addRoutingId(new RoutingId(null, "partner1"));
		partner.setContact(contact("Bob"));
		store.persist(partner);
		// the id is made on first read, inside the transaction as the builders read it
		PartyId communityId = community.getId();
		PartyId partnerId = partner.getId();
		store.getTransaction().commit();

		Party byName = manager.getPartyByName("Community1");
		assertTrue(byName.isLocal());
		assertEquals(communityId, byName.getId());
		Party byRoutingId = manager.getPartyByRoutingId("partner1");
		assertFalse(byRoutingId.isLocal());
		assertEquals("Partner1", byRoutingId.getPartyName());
		assertEquals("Community1", manager.getPartyById(communityId).getPartyName());
		assertEquals(partnerId, manager.getPartyId("partner1"));
	}

	/**
	 * A typed routing id, looked up with and without its type, is taken from one partner and
	 * given to another; the removal's cache message clears both cached lookups, so the id is found
	 * with its new partner.
	 */
	@Test
	public void aRoutingIdMovedToAnotherPartnerIsFoundWithIt() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		try {
			PartyManager manager = PartyManagerFactory.getPartyManager();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			RemoteParty first = manager.createRemoteParty();
			first.setPartyName("MoveFrom");
			first.addRoutingId(new RoutingId(null, "movefrom"));
			first.addRoutingId(new RoutingId("ZZ", "moving"));
			store.persist(first);
			RemoteParty second = manager.createRemoteParty();
			second.setPartyName("MoveTo");
			second.addRoutingId(new RoutingId(null, "moveto"));
			store.persist(second);
			store.getTransaction().commit();
			assertEquals("MoveFrom", manager.getPartyByRoutingId("ZZ", "moving").getPartyName());
			assertEquals("MoveFrom", manager.getPartyByRoutingId("moving").getPartyName());

			store.getTransaction().begin();
			assertTrue(first.removeRoutingId(new RoutingId("ZZ", "moving")));
			second.addRoutingId(new RoutingId("ZZ", "moving"));
			store.getTransaction().commit();
			assertEquals("MoveTo", manager.getPartyByRoutingId("moving").getPartyName());
			assertEquals("MoveTo", manager.getPartyByRoutingId("ZZ", "moving").getPartyName());
		} finally {
			MembershipManager.getInstance().disconnect();
		}
	}

	private static Contact contact(String name) {
		Contact contact = new Contact();
		contact.setName(name);
		return contact;
	}
}
