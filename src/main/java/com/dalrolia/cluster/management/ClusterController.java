package com.dalrolia.cluster.management;

import com.dalrolia.cluster.bus.membership.MembershipManager;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Starts and stops the nodes of the cluster. The nodes of this VM change their state in the
 * membership; a defined node that doesn't run in this VM gets its Started flag, which tells
 * whether it is to run.
 */
public class ClusterController {

	private static final Logger logger = Logger.getLogger(ClusterController.class);

	private static final ClusterController instance = new ClusterController();

	public static ClusterController getInstance() {
		return instance;
	}

	private ClusterController() {
	}

	/**
	 * Starts the local node: it becomes Started, which starts its cluster singletons.
	 */
	public void start() {
		NodeId local = MembershipManager.getInstance().getLocalNodeId();
		if (local == null) {
			throw new IllegalStateException("This VM has not joined the cluster");
		}
		startMember(local);
	}

	/**
	 * Marks the defined node to run and starts it when it is a node of this VM.
	 *
	 * @throws NodeDefinitionException when the node is neither defined nor running here
	 */
	public boolean start(String nodeName) throws NodeDefinitionException {
		NodeId member = ClusterInfo.getInstance().getNodeId(nodeName);
		boolean defined = setStarted(nodeName, true);
		if (member == null && !defined) {
			throw new NodeDefinitionException("Node not found: " + nodeName);
		}
		if (member != null) {
			startMember(member);
		}
		return true;
	}

	/**
	 * Marks the defined node to stay stopped, and stops it when it runs in this VM; stopping the
	 * local node ends this VM.
	 *
	 * @return false when the node is neither defined nor running here
	 */
	public boolean stop(String nodeName, String reason) {
		logger.info("Stopping node " + nodeName + ": " + reason);
		boolean defined = setStarted(nodeName, false);
		NodeId member = ClusterInfo.getInstance().getNodeId(nodeName);
		if (member == null) {
			return defined;
		}
		MembershipManager.getInstance().setState(member, State.Stopped);
		if (member.equals(MembershipManager.getInstance().getLocalNodeId())) {
			new Thread("StopNode-" + nodeName) {
				@Override
				public void run() {
					System.exit(0);
				}
			}.start();
		}
		return true;
	}

	/**
	 * Restarts a node of this VM in place, or marks a defined node to run.
	 */
	public boolean restart(String nodeName, String reason) {
		logger.info("Restarting node " + nodeName + ": " + reason);
		NodeId member = ClusterInfo.getInstance().getNodeId(nodeName);
		if (member == null) {
			return setStarted(nodeName, true);
		}
		MembershipManager.getInstance().setState(member, State.Connected);
		startMember(member);
		return true;
	}

	/**
	 * Marks every defined node to run and starts the local node.
	 */
	public void startAll() {
		try {
			for (String name : NodeDefinitionManager.getInstance().getNames()) {
				setStarted(name, true);
			}
		} catch (SQLException e) {
			logger.error("Unable to read the node definitions", e);
		}
		start();
	}

	public void restartAll(String reason) {
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			restart(nodeId.getName(), reason);
		}
	}

	/**
	 * Stops every node, the local node last.
	 */
	public void stopCluster(String reason) {
		NodeId local = MembershipManager.getInstance().getLocalNodeId();
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			if (!nodeId.equals(local)) {
				stop(nodeId.getName(), reason);
			}
		}
		if (local != null) {
			stop(local.getName(), reason);
		}
	}

	private void startMember(NodeId nodeId) {
		if (MembershipManager.getInstance().getState(nodeId) != State.Started) {
			MembershipManager.getInstance().setState(nodeId, State.Starting);
			MembershipManager.getInstance().setState(nodeId, State.Started);
		}
	}

	/**
	 * Records the Started flag of a defined node.
	 *
	 * @return false when no such node is defined
	 */
	private boolean setStarted(String nodeName, boolean started) {
		try {
			NodeDefinitionManager.getInstance().setStarted(nodeName, started);
			return true;
		} catch (NodeDefinitionException e) {
			return false;
		} catch (SQLException e) {
			logger.error("Unable to record the state of node " + nodeName, e);
			return false;
		}
	}
}
