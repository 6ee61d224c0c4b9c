package com.elronor.tradingengine.messaging.cleanup;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.ConsumingMessageState;
import com.elronor.collaboration.InterruptedMessageState;
import com.elronor.collaboration.Message;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: when a TE node stops, the messages it left consuming are interrupted (they have
 * a restart id), but not those of a node that runs again by the time they are looked at.
 */
public class MessageStateCleanupTest {

	private static long consumingMessage() {
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			Message message = new Message(null);
			manager.getTransaction().begin();
			manager.persist(message);
			message.setRestartId("restart-1");
			message.setConsumingState();
			manager.getTransaction().commit();
			return message.getJpaId();
		} finally {
			manager.close();
		}
	}

	private static String state(long id) {
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			return manager.find(Message.class, id).getCurrentStateType();
		} finally {
			manager.close();
		}
	}

	@Test
	public void consumingMessagesOfAStoppedNodeAreInterrupted() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		NodeId node = joined ? MembershipManager.getInstance().connect("te1", "TE") : MembershipManager.getInstance().getLocalNodeId();
		try {
			MembershipManager.getInstance().setState(node, State.Started);
			long id = consumingMessage();
			// the stop is heard after the node has started again
			MessageStateCleanup.getInstance().membershipChange(node, State.Started, State.Stopped);
			assertEquals(ConsumingMessageState.TYPE, state(id));
			MembershipManager.getInstance().setState(node, State.Stopped);
			MessageStateCleanup.getInstance().membershipChange(node, State.Started, State.Stopped);
			assertEquals(InterruptedMessageState.TYPE, state(id));
		} finally {
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}
}
