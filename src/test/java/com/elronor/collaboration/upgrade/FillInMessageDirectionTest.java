/*
 * Creates a local community and a remote partner, stores 501 messages, and then uses JDBC to point
 * every one of them from the community to the partner with no direction. Other messages that have
 * no direction are marked with a placeholder while the upgrade runs and are reset afterwards. As a
 * result, the only rows without a direction are this test's own, and the final count sees only
 * those rows. All 501 must come out outbound.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: the messages stored without a direction, more than one batch of them, get the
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
		// This entity manager is kept for the whole test and is cleared before the upgrade runs,
		// because the JDBC updates change rows that it still manages.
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
		List<Message> messages = new ArrayList<Message>();
		store.getTransaction().begin();
		for (int i = 0; i < 501; i++) {
			messages.add(new Message(null));
			store.persist(messages.get(i));
		}
		store.getTransaction().commit();
		// The test's rows are picked out by the range from the first id to the last. This assumes
		// the 501 ids are contiguous, with no other message inserted between them.
		long first = PersistenceUtil.getId(messages.get(0));
		long last = PersistenceUtil.getId(messages.get(500));
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// other tests' messages without a direction are set aside while the tool runs
			update(c, "UPDATE Messages SET Direction = ? WHERE Direction IS NULL AND NOT (OID BETWEEN ? AND ?)", "set aside", first, last);
			// Both party columns are set directly and Direction is cleared, so the upgrade can
			// only derive the direction from the parties.
			update(c, "UPDATE Messages SET SenderPartyOID = ?, ReceiverPartyOID = ?, Direction = NULL WHERE OID BETWEEN ? AND ?",
					PersistenceUtil.getId(community), PersistenceUtil.getId(partner), first, last);
			// The managed messages are detached here, because their in-memory state no longer
			// matches the rows that JDBC changed.
			store.clear();
			try {
				// upgrade() must report success. The finally block removes the placeholder even
				// when the upgrade throws or the assertion fails, so later tests do not find rows
				// carrying the marker.
				assertTrue(new FillInMessageDirection().upgrade());
			} finally {
				// Only rows that carry the marker are reset. These are exactly the rows that had
				// no direction outside the test's range.
				update(c, "UPDATE Messages SET Direction = NULL WHERE Direction = ?", "set aside");
			}
			try (PreparedStatement count = c.prepareStatement("SELECT COUNT(*) FROM Messages WHERE OID BETWEEN ? AND ? AND Direction = ?")) {
				count.setLong(1, first);
				count.setLong(2, last);
				count.setString(3, Message.DIRECTION_OUTBOUND);
				try (ResultSet rs = count.executeQuery()) {
					assertTrue(rs.next());
					// COUNT(*) always returns one row. A value of 501 means that every test
					// message, from the first to the last, got DIRECTION_OUTBOUND.
					assertEquals(501, rs.getInt(1));
				}
			}
		}
	}

	/**
	 * Binds each value by position with setObject, where JDBC indexes start at 1, runs the
	 * statement, and commits on the connection. Each change is therefore committed before the next
	 * step. JDBC's commit fails when the connection is in auto-commit mode, so the data source's
	 * connections are expected to have auto-commit off.
	 */
	private static void update(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement update = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				update.setObject(i + 1, values[i]);
			}
			update.executeUpdate();
		}
		c.commit();
	}
}
