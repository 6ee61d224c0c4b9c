package com.elronor.tradingengine.transport.system.consumption.active;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.util.UnitOfTime;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TR-02: a poll of a stored pickup folder counts the connections in use by the exchange point's
 * stored fingerprint and gives its connection back when the folder offers nothing. (A file found
 * goes on to the node's system throttle, which stands behind the licence.)
 */
public class ConsumptionManagerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void tearDown() {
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
		pickup.setMaxConcurrentConnections(2);
		pickup.setEnabled(true);
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		props.setMaxXfersPerPollingInterval(10);
		props.setPollingInterval(UnitOfTime.createSeconds(60));
		pickup.setConsumptionProps(props);
		pickup.persist();
		ExchangePoint stored = (ExchangePoint) pickup.getIdentity().find(PersistenceUtil.createEntityManager());

		new ConsumptionManager(stored).invoke();
		assertEquals(2, ExchangePointUsers.getAllowedConnections(stored));
	}
}
