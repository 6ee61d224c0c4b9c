package com.elronor.webservices.protocols.ws2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.GeneratedConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * PK-22 on Derby: a consumed message from a community to a partner goes through the Axis2 sender,
 * with the install's axis2.xml (Rampart engaged), into a SOAP envelope addressed to the partner.
 */
public class WSProtocolSenderTest {

	private static Party party(Party party, String name, EntityManager store) {
		party.setPartyName(name);
		party.addRoutingId(new RoutingId(null, name));
		Contact contact = new Contact();
		contact.setName(name);
		party.setContact(contact);
		store.persist(party);
		party.getId();
		return party;
	}

	@Test
	public void aConsumedMessageIsPackagedIntoASoapEnvelope() throws Exception {
		GeneratedConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		PartyManager parties = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		Party community = party(parties.createLocalParty(), "wscommunity", store);
		Party partner = party(parties.createRemoteParty(), "wspartner", store);
		store.getTransaction().commit();

		store.getTransaction().begin();
		try {
			Message message = new Message(null);
			message.setSenderAndReceiverParties(community, partner);
			message.setContent(new VirtualData("<po:Order xmlns:po=\"urn:po\"/>".getBytes(StandardCharsets.UTF_8)));
			message.setContentMimeType("text/xml");
			BinaryCollaboration collaboration = new BinaryCollaboration();
			collaboration.setSender(RoutingId.getRoutingId("wscommunity"));
			collaboration.setReceiver(RoutingId.getRoutingId("wspartner"));
			collaboration.setBusinessProtocol(new Webservices());
			message.setBinaryCollaboration(collaboration);
			FileSystemExchangePoint in = new FileSystemExchangePoint();
			in.setFriendlyName("in");
			message.setConsumptionExchangePoint(in);
			message.setConsumingState();
			message.setConsumedState();

			new WSProtocolSender().send(message);
			assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
			String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(soap, soap.contains("<wsa:To>wspartner</wsa:To>"));
			assertTrue(soap, soap.contains("<soapenv:Body><po:Order xmlns:po=\"urn:po\""));
		} finally {
			store.getTransaction().rollback();
		}
	}
}
