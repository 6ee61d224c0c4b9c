/*
 * Checks that the sweeper, when started, deletes the ExchangePointUsers rows of a node that is not
 * connected. The local node is registered as a user of a stored file system exchange point. A
 * second row is inserted by SQL for a node name that never joined. After the sweep, only the local
 * node's full name may remain in the node column.
 */
package com.elronor.tradingengine.transport.system.consumption.active.activity;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: when the sweeper starts, the exchange point users of a TE node that is no longer
 * connected are deleted and those of the connected node stay.
 */
public class ConsumptionActivitySweeperTest {

	/**
	 * Reads FullNodeName from every ExchangePointUsers row by plain JDBC, in the order the
	 * database returns them. The connection is closed even if the query fails.
	 */
	private static List<String> userNodes() throws Exception {
		Connection connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
		try {
			List<String> nodes = new ArrayList<String>();
			ResultSet result = connection.createStatement().executeQuery("SELECT FullNodeName FROM ExchangePointUsers");
			while (result.next()) nodes.add(result.getString(1));
			return nodes;
		} finally {
			GIDBUtil.close(connection);
		}
	}

	@Test
	public void usersOfDepartedNodesAreSwept() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// joined is true only when this test connects the node itself, so the finally block
		// disconnects only a membership it created.
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		NodeId node = joined ? MembershipManager.getInstance().connect("te1", "TE") : MembershipManager.getInstance().getLocalNodeId();
		ConsumptionActivitySweeper sweeper = new ConsumptionActivitySweeper();
		try {
			EntityManager manager = PersistenceUtil.createEntityManager();
			manager.getTransaction().begin();
			FileSystemExchangePoint pickup = new FileSystemExchangePoint();
			pickup.setPath("pickup");
			manager.persist(pickup);
			manager.getTransaction().commit();
			manager.close();
			// Registers the local node as a user of the pickup; this row is expected to survive
			// the sweep.
			ExchangePointUsers.add(pickup);
			Connection connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO ExchangePointUsers (OID, ExchangePointFingerprint, FullNodeName) VALUES (?, ?, ?)");
			// The te9@gone row is written directly, not through membership, so its node is not
			// connected when the sweeper runs.
			insert.setLong(1, 999999L);
			insert.setString(2, pickup.getFingerprintAsString());
			insert.setString(3, "te9@gone");
			insert.executeUpdate();
			// Committed before the sweep, so the row is stored when the sweeper runs.
			connection.commit();
			GIDBUtil.close(connection);

			sweeper.start();
			// Exactly one row must remain, the local node's: the departed node's row is gone and
			// the connected node's row is kept.
			assertEquals(List.of(node.getFullName()), userNodes());
		} finally {
			// The sweeper is stopped even when an assertion fails.
			sweeper.stop();
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}
}
