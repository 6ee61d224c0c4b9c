package com.dalrolia.cluster.management;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.bus.ClusterBus;
import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.executive.ExecutiveClient;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;

import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Starts and stops the nodes of the cluster. The nodes of this VM change their state in the
 * membership; a defined node that doesn't run in this VM gets its Started flag, which tells
 * whether it is to run. Where this VM is one process of the cluster, a node of another process is
 * stopped in that process, which ends with it, and a node of this host that runs nowhere is
 * started in a process of its own (ExecutiveClient).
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
		} else if (MembershipManager.getInstance().getBus() != null) {
			startProcess(nodeName);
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
		return member == null ? defined : stop(member, reason);
	}

	/**
	 * Stops a running node, in its own process where that is another, and leaves the Started flag
	 * of its definition as it is.
	 *
	 * @return false when the node's process could not be asked to stop it
	 */
	public boolean stop(NodeId member, String reason) {
		String nodeName = member.getName();
		ClusterBus bus = MembershipManager.getInstance().getBus();
		if (bus != null && bus.isRemote(member)) {
			try {
				Messenger.getInstance().sendWithResponse(new StopNode(nodeName, reason), member);
				return true;
			} catch (NotAMemberException | RuntimeException e) {
				logger.error("Unable to stop node " + nodeName + " in its process", e);
				return false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		stopMember(member);
		return true;
	}

	/**
	 * Moves a member to Stopped; stopping the local node ends this VM.
	 */
	private void stopMember(NodeId member) {
		MembershipManager.getInstance().setState(member, State.Stopped);
		if (member.equals(MembershipManager.getInstance().getLocalNodeId())) {
			new Thread("StopNode-" + member.getName()) {
				@Override
				public void run() {
					// leaves the cluster bus first, so what was sent before reaches the others
					MembershipManager.getInstance().disconnect();
					System.exit(0);
				}
			}.start();
		}
	}

	/**
	 * Starts the process of a defined node of a type that runs in a process of its own (CN, TE,
	 * TX), when the node is defined on this host.
	 */
	private void startProcess(String nodeName) throws NodeDefinitionException {
		NodeDefinition definition;
		try {
			definition = NodeDefinitionManager.getInstance().getByName(nodeName);
		} catch (SQLException e) {
			logger.error("Unable to read the definition of node " + nodeName, e);
			return;
		}
		NodeId local = MembershipManager.getInstance().getLocalNodeId();
		if (definition != null && local != null && definition.getHostName().equals(local.getHostName())
				&& Arrays.asList(NodeType.MAINTENANCE_NODE_TYPES).contains(definition.getType())) {
			ExecutiveClient.getInstance().startNode(nodeName, definition.getType());
		}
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
	 * Stops a node in its own process, for the process that marked its definition.
	 */
	private static class StopNode extends Message {
		private static final long serialVersionUID = 1L;
		private final String nodeName;
		private final String reason;

		StopNode(String nodeName, String reason) {
			this.nodeName = nodeName;
			this.reason = reason;
		}

		@Override
		public void execute() {
			NodeId member = ClusterInfo.getInstance().getNodeId(nodeName);
			logger.info("Stopping node " + nodeName + " for " + getSource() + ": " + reason);
			// answered first: the stop of the local node ends this VM
			respond(Boolean.valueOf(member != null));
			if (member != null) {
				getInstance().stopMember(member);
			}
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
