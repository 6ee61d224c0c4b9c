package com.elronor.collaboration.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyBuilders.RemotePartyBuilder;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * UP-09 on Derby: the messages stored without a direction, more than one batch of them, get the
 * direction of their parties, a community sending to its partner being outbound. (The tool's
 * main meets the licence first; the messages' parties are set in their columns, since a message
 * given one party alone asks the licence whether messaging profiles are on.)
 */
public class FillInMessageDirectionTest {

	@Test
	public void messagesWithoutADirectionGetTheirPartiesDirection() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = PartyManagerFactory.getPartyManager().createLocalParty();
		community.setPartyName("DirectionCommunity");
		community.addRoutingId(new RoutingId(null, "directioncommunity"));
		Contact contact = new Contact();
		contact.setName("Ann");
		community.setContact(contact);
		store.persist(community);
		store.getTransaction().commit();
		Contact partnerContact = new Contact();
		partnerContact.setName("Bob");
		RemoteParty partner = new RemotePartyBuilder("DirectionPartner", new RoutingId(null, "directionpartner"),
				partnerContact, Arrays.asList(community), true, null, true, false).createParty();
		store.getTransaction().begin();
		for (int i = 0; i < 501; i++) {
			store.persist(new Message(null));
		}
		store.getTransaction().commit();
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			try (PreparedStatement update = c.prepareStatement("UPDATE Messages SET SenderPartyOID = ?, ReceiverPartyOID = ?, Direction = NULL")) {
				update.setLong(1, PersistenceUtil.getId(community));
				update.setLong(2, PersistenceUtil.getId(partner));
				update.executeUpdate();
			}
			c.commit();
			store.clear();

			assertTrue(new FillInMessageDirection().upgrade());
			try (PreparedStatement count = c.prepareStatement("SELECT COUNT(*) FROM Messages WHERE Direction = ?")) {
				count.setString(1, Message.DIRECTION_OUTBOUND);
				try (ResultSet rs = count.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(501, rs.getInt(1));
				}
			}
		}
	}
}
