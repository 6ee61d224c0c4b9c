package com.elronor.collaboration;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A stored party changed in a transaction that is rolled back keeps its stored values in memory:
 * the instance stays managed, and its primary contact, changed while it was not loaded yet, is
 * read back as stored. (The party builders check the licence first.)
 */
public class PartyRollbackTest {

	@Test
	public void aRolledBackChangeKeepsTheStoredFields() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PartyManager manager = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		RemoteParty partner = manager.createRemoteParty();
		partner.setPartyName("RollbackPartner");
		partner.addRoutingId(new RoutingId(null, "rollbackpartner"));
		partner.setContact(contact("Ann"));
		store.persist(partner);
		PartyId id = partner.getId();
		store.getTransaction().commit();
		store.close();

		// loaded afresh, with its contacts not loaded yet
		Party party = manager.getPartyById(id);
		store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		party.setPartyName("Changed");
		party.setContacts(Arrays.asList(contact("Bob")));
		store.getTransaction().rollback();

		assertEquals("RollbackPartner", party.getPartyName());
		assertEquals("Ann", party.getContact().getName());
		assertEquals(1, party.getContacts().size());
		assertEquals("Ann", party.getContacts().get(0).getName());
	}

	private static Contact contact(String name) {
		Contact contact = new Contact();
		contact.setName(name);
		return contact;
	}
}
