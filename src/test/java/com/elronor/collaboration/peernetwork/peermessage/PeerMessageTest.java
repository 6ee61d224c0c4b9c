/*
 * Stores a peer community, but only when the party manager has none, and an enabled remote peer.
 * It builds Query and Response peer messages around a small Content element and writes each one's
 * toString() as the DocumentType of a plain Message. PeerNetwork.isQuery and isResponse must then
 * recognise the two messages from that metadata alone.
 */
package com.elronor.collaboration.peernetwork.peermessage;

import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.peermessage.content.Query;
import com.elronor.collaboration.peernetwork.peermessage.content.Response;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.List;

import javax.persistence.EntityManager;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The message that PeerMessageSender sends for a global tracker query or response carries
 * the peer message's name as its DocumentType, by which PeerNetwork tells queries and responses
 * (kept from resubmit and resend, flagged on receipt).
 */
public class PeerMessageTest {

	/**
	 * Builds Content with a child named by kind, holding a TrackerQuery whose QueryGUID is guid-1;
	 * the same inner tree serves both the Query and the Response content.
	 */
	private static Element content(String kind) {
		Element content = DocumentHelper.createDocument().addElement("Content");
		content.addElement(kind).addElement("TrackerQuery").addElement("QueryGUID").setText("guid-1");
		return content;
	}

	@Test
	public void trackerQueriesAndResponsesAreKnownByTheirDocumentType() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		// The check keeps a second local peer party from being stored when one already exists in
		// the database.
		if (PartyManagerFactory.getPartyManager().getLocalPeerParty() == null) {
			LocalPeerParty community = new LocalPeerParty();
			community.setPartyName("peercommunity");
			store.persist(community);
		}
		RemotePeerParty peer = new RemotePeerParty();
		peer.setPartyName("peerpartner");
		// The peer is enabled both as a party and for peering before it is handed to the
		// PeerMessage constructors as the only receiver.
		peer.setEnabled(true);
		peer.setPeerEnabled(true);
		store.persist(peer);
		store.getTransaction().commit();

		// labelled as PeerMessageSender labels the message for each receiver
		Message query = new Message(null);
		query.setMetadata("DocumentType", new PeerMessage(Query.getContentInstance(content("Query")), List.of(peer)).toString());
		Message response = new Message(null);
		response.setMetadata("DocumentType", new PeerMessage(Response.getContentInstance(content("Response")), List.of(peer)).toString());
		// The DocumentType string is the failure message, so a failing run shows the label that
		// was not recognised.
		assertTrue(query.getMetadata("DocumentType"), PeerNetwork.isQuery(query));
		assertTrue(response.getMetadata("DocumentType"), PeerNetwork.isResponse(response));
	}
}
