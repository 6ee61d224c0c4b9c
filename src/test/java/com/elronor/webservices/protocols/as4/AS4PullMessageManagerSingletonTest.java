/*
 * Checks on Derby that the AS4 pull message manager hands a message waiting on a partition channel
 * to a pull request from that channel's partner. The test joins the cluster as a started node. It
 * stores a community, a partner, an AS4 exchange point for the channel and two consumed messages,
 * one moved into the pull-wait state, then commits and starts the manager. It asks for the next
 * waiting message and reads that message back to see its new state and connection id.
 */
package com.elronor.webservices.protocols.as4;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PullWaitProcessingState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

/**
 * On Derby: a message held for pulling on a partition channel is handed to the partner's
 * pull request, as the AS4 receiver asks the pull message manager for it (the manager started as
 * its service starter starts it, behind the AS4 licence call).
 */
public class AS4PullMessageManagerSingletonTest {

	@After
	public void leaveTheCluster() {
		// Shutting down the singleton and leaving the cluster after each test makes the next test
		// start the manager and join anew.
		AS4PullMessageManagerSingleton.shutdown();
		MembershipManager.getInstance().disconnect();
	}

	private static Message consumed(Party sender, Party receiver) {
		Message message = new Message(new VirtualData("<Order/>".getBytes()));
		message.setSenderAndReceiverParties(sender, receiver);
		FileSystemExchangePoint in = new FileSystemExchangePoint();
		in.setFriendlyName("in");
		message.setConsumptionExchangePoint(in);
		message.setConsumingState();
		message.setConsumedState();
		return message;
	}

	@Test
	public void aPullRequestGetsTheMessageWaitingOnItsChannel() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Connects only when there is no local node id yet, so a node that already joined in this
		// JVM is reused.
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(MembershipManager.getInstance().getLocalNodeId(), State.Started);
		PartyManager parties = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		Party community = SignedSendSetup.party(parties.createLocalParty(), "pullcommunity", null, store);
		Party partner = SignedSendSetup.party(parties.createRemoteParty(), "pullpartner", null, store);
		AS4HttpExchangePoint partnerExchange = new AS4HttpExchangePoint();
		partnerExchange.setMpc("urn:mpc:orders");
		partnerExchange.setUrl("http://localhost/as4");
		store.persist(partnerExchange);
		Message waiting = consumed(community, partner);
		waiting.setMetadata("ebXML.MessagePartitionChannel", "urn:mpc:orders");
		waiting.transitionState(new PullWaitProcessingState());
		store.persist(waiting);
		Message pullRequest = consumed(partner, community);
		store.persist(pullRequest);
		// The commit comes before startup and the request, so the stored rows exist outside this
		// transaction, where the later reader looks for them.
		store.getTransaction().commit();
		AS4PullMessageManagerSingleton.startup();

		// Passes the channel, the pull request's id, a connection id, the partner's id and name,
		// the exchange point's object id, the community's id and name, and the node name. The id
		// returned is that of the message handed over.
		long pulled = AS4PullMessageManagerSingleton.getInstance().getNextWaitingProcessingMessage("urn:mpc:orders",
				pullRequest.getJpaId(), "connection-1", partner.getId().toString(), "pullpartner",
				String.valueOf(partnerExchange.getObjectId()), community.getId().toString(), "pullcommunity", "te1");

		assertEquals(waiting.getJpaId(), pulled);
		// A fresh entity manager reads the message as stored, not as cached by the current one.
		EntityManager reader = PersistenceUtil.createEntityManager();
		try {
			Message stored = reader.find(Message.class, waiting.getJpaId());
			assertEquals("TriggeredPullProcessingState", stored.getCurrentStateType());
			assertEquals("connection-1", stored.getMetadata("ConnectionId"));
		} finally {
			reader.close();
		}
	}
}
