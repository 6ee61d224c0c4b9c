/*
 * Drives cluster membership and monitoring inside the test JVM. The first test connects a node and
 * marks it started. It then checks that the tracker's cluster start-up time is that node's start
 * time, even after a reconnect that gives a later start time. The second test connects three nodes
 * and counts the thread dumps gathered across the cluster. tearDown disconnects and resets the
 * tracker's singleton and local state, so each test starts afresh.
 */
package com.dalrolia.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.elronor.monitoring.JmxAgentManager;
import com.elronor.monitoring.cluster.ClusterStartupTimeTracker;
import com.elronor.monitoring.cluster.ClusterStartupTimeTrackerStarter;
import com.elronor.monitoring.cluster.LocalStartupTimeTracker;
import com.elronor.test.InstallConf;

import org.junit.After;
import org.junit.Test;

/**
 * In one VM: the start-up time singleton settles the cluster's start-up time on
 * the first node and keeps it over a restart; a thread dump is collected from every running node.
 */
public class ClusterMonitoringTest {

	private final ClusterStartupTimeTrackerStarter starter = new ClusterStartupTimeTrackerStarter();

	@After
	public void tearDown() throws Exception {
		MembershipManager.getInstance().disconnect();
		starter.stop();
		ClusterSingleton.resetInstance(ClusterStartupTimeTracker.class);
		// Zero clears the local copy so that a value from one test does not carry into the next.
		LocalStartupTimeTracker.getInstance().setClusterStartupTime(0);
	}

	@Test
	public void clusterStartupTimeIsTheFirstNodesAndSurvivesItsRestart() throws Exception {
		InstallConf.conf();
		starter.start();
		NodeId first = MembershipManager.getInstance().connect("cn1", "CN");
		// Marking the node Started happens after starter.start(), so the tracker runs when the
		// first node starts.
		MembershipManager.getInstance().setState(first, State.Started);
		assertEquals(first.getStartTime(), ClusterStartupTimeTracker.getInstance().getClusterStartupTime());

		MembershipManager.getInstance().disconnect();
		// A few milliseconds pass so the reconnected node's start time is strictly later than the
		// first one's.
		Thread.sleep(5);
		NodeId again = MembershipManager.getInstance().connect("cn1", "CN");
		MembershipManager.getInstance().setState(again, State.Started);
		assertTrue(again.getStartTime() > first.getStartTime());
		// Still the first start time: the reconnect did not replace it.
		assertEquals(first.getStartTime(), ClusterStartupTimeTracker.getInstance().getClusterStartupTime());
	}

	@Test
	public void threadDumpsComeFromEveryRunningNode() throws Exception {
		MembershipManager.getInstance().connect("cn1", "CN");
		MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().connect("tool", "TOOL");
		String dumps = JmxAgentManager.getClusterThreadDumps();
		// Splitting with limit -1 keeps every piece, so three pieces mean two dumps; one of the
		// three connected nodes is expected to give none.
		assertEquals(dumps, 2, dumps.split("JVM Thread Dump - Node ID: ", -1).length - 1);
		// The dump holds this test's thread, written as its name in brackets, so one dump was
		// taken in this VM.
		assertTrue(dumps, dumps.contains("[" + Thread.currentThread().getName() + "] - "));
		assertTrue(dumps, dumps.contains("JVM DeadLocked Threads"));
	}
}
