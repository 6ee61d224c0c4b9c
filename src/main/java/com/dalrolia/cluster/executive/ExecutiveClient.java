package com.dalrolia.cluster.executive;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;

import org.apache.log4j.Logger;

/**
 * Starts and stops the nodes of this VM for the moment only: unlike ClusterController, it leaves
 * the Started flag of their definitions as it is.
 */
public class ExecutiveClient {

	private static final Logger logger = Logger.getLogger(ExecutiveClient.class);

	private static final ExecutiveClient instance = new ExecutiveClient();

	public static ExecutiveClient getInstance() {
		return instance;
	}

	private ExecutiveClient() {
	}

	/**
	 * Starts the node, which must have joined the cluster from this VM.
	 */
	public void startNode(String nodeName, String nodeType) throws NodeDefinitionException {
		NodeId nodeId = ClusterInfo.getInstance().getNodeId(nodeName);
		if (nodeId == null || !nodeId.getType().equals(nodeType)) {
			throw new NodeDefinitionException("No node " + nodeName + " of type " + nodeType + " runs in this VM");
		}
		logger.info("Starting node " + nodeName);
		if (MembershipManager.getInstance().getState(nodeId) != State.Started) {
			MembershipManager.getInstance().setState(nodeId, State.Starting);
			MembershipManager.getInstance().setState(nodeId, State.Started);
		}
	}

	/**
	 * Stops the node, when it runs in this VM.
	 *
	 * @return whether the node ran here
	 */
	public boolean stopNode(String nodeName) {
		NodeId nodeId = ClusterInfo.getInstance().getNodeId(nodeName);
		if (nodeId == null) {
			return false;
		}
		logger.info("Stopping node " + nodeName);
		MembershipManager.getInstance().setState(nodeId, State.Connected);
		return true;
	}
}
