/*
 * Checks that ProtocolSenderState packages an ebXML synchronous response when a CPA is in place.
 * The test loads the schemas, joins the cluster if needed and starts the protocol factories. It
 * then creates the community PartyA and imports a CPA that it edits before importing. Next it
 * registers a connection in the ConnectionCache and builds a consumed message that points at that
 * connection through its ConnectionId metadata. Finally it runs the sender state on that message
 * and expects it to end in the packaged state.
 */
package com.elronor.tradingengine.messaging.handler;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.messaging.config.ProtocolReceiverFactory;
import com.elronor.tradingengine.messaging.config.ProtocolSenderFactory;
import com.elronor.tradingengine.startup.ProtocolFactoryStarter;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

/**
 * On a TE with its protocol handlers loaded as ProtocolFactoryStarter loads them: with a CPA
 * whose channels ask for synchronous replies, a message of the community that carries the
 * ConnectionId of a partner's waiting POST, as a synchronous response does, is packaged by the
 * job's protocol sender state for that connection.
 */
public class ProtocolSenderStateTest {

	@After
	public void tearDown() {
		EntityManager store = PersistenceUtil.currentEntityManager();
		if (store.getTransaction().isActive()) store.getTransaction().rollback();
		MembershipManager.getInstance().disconnect();
		ProtocolSenderFactory.resetInstance();
		ProtocolReceiverFactory.resetInstance();
	}

	@Test
	public void anEbxmlSynchronousResponseWithACpaIsPackaged() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		// The factories are reset before ProtocolFactoryStarter runs, so it loads its handlers
		// into empty factories rather than ones left by another test.
		ProtocolSenderFactory.resetInstance();
		ProtocolReceiverFactory.resetInstance();
		new ProtocolFactoryStarter().start();
		PartyManager parties = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		Party community = SignedSendSetup.party(parties.createLocalParty(), "PartyA", "urn:duns", store);
		community.setEnabled(true);
		community.addRoutingId(new RoutingId("urn:duns", "111111111"));
		store.getTransaction().commit();
		// The CPA from the test resources is edited in three places: its expiry date is moved
		// forward, syncReplyMode becomes signalsAndResponse, and an OtherPartyActionBinding is
		// added to CanSend. Each replace matches exact text and whitespace, so if the resource's
		// formatting changes, that edit silently does nothing.
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8)
				.replace("2027-01-01T00:00:00Z", "2099-01-01T00:00:00Z").replace("syncReplyMode=\"none\"", "syncReplyMode=\"signalsAndResponse\"")
				.replace("</tp:ThisPartyActionBinding>\n        </tp:CanSend>", "</tp:ThisPartyActionBinding>\n<tp:OtherPartyActionBinding>bReceivesOrder</tp:OtherPartyActionBinding></tp:CanSend>");
		store.getTransaction().begin();
		CPPAImporter importer = new CPPAImporter(new ByteArrayInputStream(cpa.getBytes(StandardCharsets.UTF_8)));
		importer.importCPA("PartyA");
		((LocalParty) importer.getLocalParty()).addAuthorizedParty(importer.getRemoteParty());
		store.getTransaction().commit();

		// The close methods are empty, so closing this connection while the response is packaged
		// has no effect.
		Connection connection = new Connection("ebxml-post") {
			public void close() {}
			public void close(ResponseCode responseCode) {}
			public void close(ResponseCode responseCode, VirtualData responseData) {}
		};
		// The cache is where the ConnectionId metadata below is looked up, so the connection is
		// added before the message is handled and removed in finally.
		ConnectionCache.getInstance().add(connection);
		try {
			store.getTransaction().begin();
			Message message = new Message(null);
			message.setSenderAndReceiverParties(community, parties.getPartyByName("PartyB"));
			message.setSenderRoutingId(new RoutingId("urn:duns", "111111111"));
			message.setReceiverRoutingId(new RoutingId("urn:duns", "222222222"));
			message.setContent(new VirtualData("<Order/>".getBytes(StandardCharsets.UTF_8)));
			message.setContentMimeType("application/xml");
			message.setType(1);
			message.setMetadata("Service", "OrderService");
			message.setMetadata("ServiceType", "string");
			message.setMetadata("Action", "PurchaseOrder");
			message.setMetadata("ConnectionId", connection.getId());
			FileSystemExchangePoint in = new FileSystemExchangePoint();
			in.setFriendlyName("in");
			message.setConsumptionExchangePoint(in);
			// Consuming and then consumed is the order a received message passes through before it
			// is handed to a job.
			message.setConsumingState();
			message.setConsumedState();
			store.persist(message);
			store.getTransaction().commit();
			store.getTransaction().begin();
			// The sender state is built directly and given the job as its owner, rather than taken
			// from the job's current state.
			ProtocolSenderState state = new ProtocolSenderState();
			state.setOwner(new MessageHandlerJob(message));
			state.handleMessage();
			// The rejected reason is passed as the failure text, so a rejection shows its cause
			// instead of only the wrong state type.
			assertEquals(message.getRejectedReason(), PackagedMessageState.TYPE, message.getCurrentStateType());
		} finally {
			ConnectionCache.getInstance().remove(connection);
		}
	}
}
