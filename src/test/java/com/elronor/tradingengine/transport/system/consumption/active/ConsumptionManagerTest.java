/*
 * Drives active consumption against a configured install and a node joined to the membership as
 * te1 of type TE, then checks what is left afterwards. The first two tests persist a filesystem
 * pickup limited to two concurrent connections. After a poll or a consumer pass ends, they expect
 * two connections to be allowed again. The third test loads no schemas and stores nothing; it only
 * splits file names among Started nodes.
 */
package com.elronor.tradingengine.transport.system.consumption.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.consumption.active.tasks.AnonymousConsumerTask;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.util.UnitOfTime;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A poll of a stored pickup folder counts the connections in use by the exchange point's
 * stored fingerprint and gives its connection back when the folder offers nothing. (A file found
 * goes on to the node's system throttle, which stands behind the licence.)
 */
public class ConsumptionManagerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void tearDown() {
		// Disconnecting after every test lets the next one connect as te1 again on the shared
		// membership instance.
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void pollsAnEmptyFolderAndGivesItsConnectionBack() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		NodeId node = MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(node, State.Started);
		FileSystemExchangePoint pickup = new FileSystemExchangePoint();
		pickup.setPath(dir.newFolder("pickup").getPath());
		// Two is the figure both tests later compare getAllowedConnections against.
		pickup.setMaxConcurrentConnections(2);
		pickup.setEnabled(true);
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		props.setMaxXfersPerPollingInterval(10);
		props.setPollingInterval(UnitOfTime.createSeconds(60));
		pickup.setConsumptionProps(props);
		pickup.persist();
		// The poll runs on the exchange point re-read through a new entity manager, so it sees the
		// stored row rather than the object built above.
		ExchangePoint stored = (ExchangePoint) pickup.getIdentity().find(PersistenceUtil.createEntityManager());

		new ConsumptionManager(stored).invoke();
		// Two allowed means the empty poll returned the connection it took.
		assertEquals(2, ExchangePointUsers.getAllowedConnections(stored));
	}

	@Test
	public void aPassOnAPickupDeletedMeanwhileGivesItsConnectionBack() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MembershipManager.getInstance().connect("te1", "TE");
		FileSystemExchangePoint pickup = new FileSystemExchangePoint();
		pickup.setPath(dir.newFolder("pickup").getPath());
		pickup.setMaxConcurrentConnections(2);
		pickup.setConsumptionProps(new ConsumptionProperties());
		pickup.persist();
		// The user registered here is the connection the pass should give back. The exchange point
		// is then removed before the pass runs.
		DataStoreIdentity user = ExchangePointUsers.add(pickup);
		AnonymousConsumerTask pass = new AnonymousConsumerTask(pickup, user, 10);
		pickup.remove();

		// The pass runs in the task's order, preExecute then execute, and meets an exchange point
		// that is already deleted.
		pass.preExecute();
		pass.execute();
		assertEquals(2, ExchangePointUsers.getAllowedConnections(pickup));
	}

	@Test
	public void localNodeOutsideThePreferredNodesLeavesAllChunksToThem() throws Exception {
		InstallConf.conf();
		NodeId local = MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(local, State.Started);
		// The second node shares the local host but starts one unit later, so its id differs.
		// Announcing it as Started makes it a candidate for chunks.
		NodeId preferred = new NodeId("te2", "TE", local.getHostName(), local.getStartTime() + 1);
		MembershipManager.getInstance().update(preferred, State.Started);
		FileSystemExchangePoint pickup = new FileSystemExchangePoint();
		ConsumptionProperties props = new ConsumptionProperties();
		props.setUsePreferredNodes(true);
		props.setPreferredNodes(Collections.singletonList("te2"));
		pickup.setConsumptionProps(props);
		ConsumptionManager manager = new ConsumptionManager(pickup);

		// With te2 as the only preferred node, the local node should get nothing and te2 should
		// get two lists.
		Map<NodeId, LinkedList<LinkedList<String>>> divided =
				manager.dividePollResultsByNodes(new String[] {"a.txt", "b.txt"}, 2);
		assertTrue(manager.getThisThreadsPollResults(divided).isEmpty());
		assertEquals(2, divided.get(preferred).size());
	}
}
