package com.dalrolia.cluster.executive;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.legacy.executive.NodeExec;
import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.clusterold.startup.Boot;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Starts and stops the nodes of this VM for the moment only: unlike ClusterController, it leaves
 * the Started flag of their definitions as it is. Where this VM is one process of the cluster, a
 * node that runs nowhere is started in a process of its own on this host, as start.sh starts
 * one: NodeExec, which checks the licence, joins the cluster and starts the node.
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
	 * Starts the node, which must have joined the cluster from this VM, or else, where this VM is
	 * one process of the cluster, runs nowhere; its process is then started.
	 */
	public void startNode(String nodeName, String nodeType) throws NodeDefinitionException {
		NodeId nodeId = ClusterInfo.getInstance().getNodeId(nodeName);
		if (nodeId == null && MembershipManager.getInstance().getBus() != null) {
			startProcess(nodeName, nodeType);
			return;
		}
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
	 * Starts NodeExec for the node in a JVM with this one's options and class path, through Boot
	 * where this VM was started through it (start.sh). Its output goes to this VM's standard
	 * output; its standard input stays with this VM, which started it (ExitRequestListener).
	 */
	private void startProcess(String nodeName, String nodeType) throws NodeDefinitionException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (!option.startsWith("-Ddalrolia.cluster.node.") && !option.startsWith("-Ddalrolia.cluster.executive.enabled=")) {
				command.add(option);
			}
		}
		command.addAll(Arrays.asList("-Ddalrolia.cluster.executive.enabled=true", "-Ddalrolia.cluster.node.name=" + nodeName,
				"-Ddalrolia.cluster.node.type=" + nodeType, "-cp", System.getProperty("java.class.path"),
				System.getProperty("dalrolia.haboob.classpath") != null ? Boot.class.getName() : NodeExec.class.getName()));
		logger.info("Starting the process of node " + nodeName + ": " + command);
		try {
			new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		} catch (IOException e) {
			throw new NodeDefinitionException("Unable to start the process of node " + nodeName, e);
		}
	}

	/**
	 * Stops the node, when it runs: in its own process, which ends, where this VM is one process of
	 * the cluster (ClusterController), so that startNode can start it again.
	 *
	 * @return whether the node ran and was stopped
	 */
	public boolean stopNode(String nodeName) {
		NodeId nodeId = ClusterInfo.getInstance().getNodeId(nodeName);
		if (nodeId == null) {
			return false;
		}
		logger.info("Stopping node " + nodeName);
		return ClusterController.getInstance().stop(nodeId, "Stopped for the moment only");
	}
}
