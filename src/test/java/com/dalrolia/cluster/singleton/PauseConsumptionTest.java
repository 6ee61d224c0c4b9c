package com.dalrolia.cluster.singleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottleChecker;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottlerClusterSingleton;
import com.elronor.tradingengine.transport.system.consumption.throttle.RegisterPauseConsumptionServiceStarter;
import com.elronor.util.TuningParameters;

import org.junit.After;
import org.junit.Test;

/**
 * The TE node's starter registers the pause singleton, which starts with the node, takes its
 * state from the cluster or else from tuning, and pushes each change and each newly started node
 * the pause flag that the node's throttle checker reads.
 */
public class PauseConsumptionTest {

	private final PauseMessageConsumptionThrottleChecker checker = PauseMessageConsumptionThrottleChecker.getInstance();
	private final RegisterPauseConsumptionServiceStarter starter = new RegisterPauseConsumptionServiceStarter();

	@After
	public void tearDown() {
		MembershipManager.getInstance().disconnect();
		starter.stop();
		ClusterSingleton.resetInstance(PauseMessageConsumptionThrottlerClusterSingleton.class);
		checker.reset();
		TuningParameters.getInstance().set("systemThrottle.pausePickups", "false");
	}

	private NodeId startNode(String name) {
		NodeId node = MembershipManager.getInstance().connect(name, "TE");
		MembershipManager.getInstance().setState(node, State.Started);
		return node;
	}

	@Test
	public void pauseReachesTheNodesAndOutlivesASingletonRestart() throws Exception {
		InstallConf.conf();
		NodeId te1 = MembershipManager.getInstance().connect("te1", "TE");
		starter.start();
		assertEquals(PauseMessageConsumptionThrottleChecker.State.NotInitialized, checker.getState());
		MembershipManager.getInstance().setState(te1, State.Started);
		// no node knew a state and tuning leaves pickups running
		assertEquals(PauseMessageConsumptionThrottleChecker.State.Disabled, checker.getState());
		assertFalse(checker.shouldThrottleEngage(false));

		PauseMessageConsumptionThrottlerClusterSingleton.getInstance().setStatus(true, "maintenance");
		assertTrue(checker.shouldThrottleEngage(false));
		assertEquals("maintenance", checker.getReason());

		// a node that starts later is told the current state
		checker.reset();
		startNode("te2");
		assertEquals(PauseMessageConsumptionThrottleChecker.State.Enabled, checker.getState());

		// the singleton restarts with the node: the cluster's pause wins over tuning
		MembershipManager.getInstance().setState(te1, State.Connected);
		MembershipManager.getInstance().setState(te1, State.Started);
		assertTrue(checker.shouldThrottleEngage(true));
		assertEquals("maintenance", checker.getReason());
	}

	@Test
	public void withNoKnownStateTuningPausesPickups() throws Exception {
		InstallConf.conf();
		TuningParameters.getInstance().set("systemThrottle.pausePickups", "true");
		starter.start();
		startNode("te1");
		assertTrue(checker.shouldThrottleEngage(true));
		assertEquals("Pickups paused manually via startup tuning parameter.", checker.getReason());
	}
}
