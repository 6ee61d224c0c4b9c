/*
 * Runs FailoverCoordinator.restartRestartInfo against ResendInfo rows on Derby. Each test first
 * loads both schemas, joins the cluster as te1 unless a node has already joined, and marks the
 * local node Started. The coordinator is started and then taken off the ClusterInfo listeners, so
 * the only restarts are the ones each test asks for. Records of departed nodes are stored, the
 * restart is called, and the outcome is checked both from its return value and from the rows left
 * in the database.
 */
package com.elronor.tradingengine.cluster.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.Message;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.resends.ResendInfo;
import com.elronor.util.UnitOfTime;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: the coordinator takes over the restart record of a node that is no longer
 * started (a resend whose message is gone is dropped), and leaves the records of started nodes;
 * a record whose failover fails is not counted as restarted.
 */
public class FailoverCoordinatorTest {

	/**
	 * Stores a resend whose message is gone by the time the transaction commits; the flush writes
	 * the message before ResendInfo is built from it, and the remove drops it again in the same
	 * transaction.
	 */
	private static ResendInfo resend(EntityManager manager, String fullNodeName) {
		Message message = new Message(null);
		manager.persist(message);
		manager.flush();
		ResendInfo info = new ResendInfo(message, UnitOfTime.createSeconds(0));
		info.setFullNodeName(fullNodeName);
		manager.persist(info);
		manager.remove(message);
		return info;
	}

	@Test
	public void restartRecordsOfDepartedNodesAreFailedOver() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Only a test that connected the node itself disconnects it in finally, so a node joined
		// by an earlier test stays joined.
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		NodeId node = joined ? MembershipManager.getInstance().connect("te1", "TE") : MembershipManager.getInstance().getLocalNodeId();
		FailoverCoordinator.startup();
		// Once the coordinator is deregistered, cluster events such as the setState below do not
		// reach it, and the explicit calls are the only restarts.
		ClusterInfo.getInstance().deregisterListener(FailoverCoordinator.getInstance());
		try {
			MembershipManager.getInstance().setState(node, State.Started);
			EntityManager manager = PersistenceUtil.createEntityManager();
			manager.getTransaction().begin();
			// te9@gone is never a started node, so its record is one the coordinator takes over;
			// the local node's record must be left where it is.
			resend(manager, "te9@gone");
			ResendInfo own = resend(manager, node.getFullName());
			manager.getTransaction().commit();
			manager.close();

			// The first call handles te9's record and reports a restart; the second finds no
			// departed record left and returns false, so the record was dropped, not stored again.
			assertTrue(FailoverCoordinator.getInstance().restartRestartInfo());
			assertFalse(FailoverCoordinator.getInstance().restartRestartInfo());
			manager = PersistenceUtil.createEntityManager();
			// Exactly one row is expected, the local node's, still under its name; the count
			// assumes no other ResendInfo rows are in the shared database.
			assertEquals(1, manager.createQuery("SELECT r FROM ResendInfo r").getResultList().size());
			assertEquals(node.getFullName(), manager.find(ResendInfo.class, own.getJpaId()).getFullNodeName());
			manager.close();
		} finally {
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}

	@Test
	public void aRestartRecordWhoseFailoverFailsIsNotReportedAsRestarted() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		NodeId node = joined ? MembershipManager.getInstance().connect("te1", "TE") : MembershipManager.getInstance().getLocalNodeId();
		FailoverCoordinator.startup();
		ClusterInfo.getInstance().deregisterListener(FailoverCoordinator.getInstance());
		EntityManager manager = PersistenceUtil.createEntityManager();
		// a resend stored without a message id: its failover throws every time, and go() would
		// pick it again for ever
		ResendInfo info = new ResendInfo(new Message(null), UnitOfTime.createSeconds(0));
		try {
			MembershipManager.getInstance().setState(node, State.Started);
			info.setFullNodeName("te7@gone");
			manager.getTransaction().begin();
			manager.persist(info);
			manager.getTransaction().commit();

			// The record's failover fails, so the call must report nothing restarted.
			assertFalse(FailoverCoordinator.getInstance().restartRestartInfo());
		} finally {
			// The record is removed here even when the assertion fails; otherwise every later
			// restartRestartInfo call would pick it up again.
			manager.getTransaction().begin();
			manager.remove(manager.find(ResendInfo.class, info.getJpaId()));
			manager.getTransaction().commit();
			manager.close();
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}

	@Test
	public void aPendingResendOfADepartedNodeIsTakenOverByThisNode() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		NodeId node = joined ? MembershipManager.getInstance().connect("te1", "TE") : MembershipManager.getInstance().getLocalNodeId();
		FailoverCoordinator.startup();
		ClusterInfo.getInstance().deregisterListener(FailoverCoordinator.getInstance());
		try {
			MembershipManager.getInstance().setState(node, State.Started);
			EntityManager manager = PersistenceUtil.createEntityManager();
			manager.getTransaction().begin();
			Message message = new Message(null);
			manager.persist(message);
			manager.flush();
			// the message is still there, so the resend is stored again under this node
			ResendInfo info = new ResendInfo(message, UnitOfTime.createHours(1));
			info.setFullNodeName("te8@gone");
			manager.persist(info);
			manager.getTransaction().commit();
			manager.close();

			// Because the message still exists, the record is restarted rather than dropped, and
			// the call reports it.
			assertTrue(FailoverCoordinator.getInstance().restartRestartInfo());
			manager = PersistenceUtil.createEntityManager();
			ResendInfo stored = manager.find(ResendInfo.class, info.getJpaId());
			// The taken-over record now carries the local node's full name instead of te8@gone.
			assertEquals(node.getFullName(), stored.getFullNodeName());
			manager.getTransaction().begin();
			// Removed so that later tests in the shared database do not see a pending resend.
			manager.remove(stored);
			manager.getTransaction().commit();
			manager.close();
		} finally {
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}
}
