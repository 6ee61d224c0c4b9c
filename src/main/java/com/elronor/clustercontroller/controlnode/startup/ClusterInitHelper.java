package com.elronor.clustercontroller.controlnode.startup;

import com.dalrolia.cluster.bus.membership.MembershipManager;

import org.apache.log4j.Logger;

/**
 * Joins this VM to the cluster bus as a node, or as a tool node for a command-line program, and
 * leaves it again.
 */
public final class ClusterInitHelper {

	private static final Logger logger = Logger.getLogger(ClusterInitHelper.class.getName());

	/** The node type of a command-line program that takes part in the cluster. */
	public static final String TOOL_NODE_TYPE = "TOOL";

	private ClusterInitHelper() {
	}

	/**
	 * Joins the cluster as the node named by the dalrolia.cluster.node.name system property (by
	 * default "tool"), of the type named by dalrolia.cluster.node.type (by default TOOL).
	 */
	public static void connect() {
		connect(System.getProperty("dalrolia.cluster.node.name", "tool"),
				System.getProperty("dalrolia.cluster.node.type", TOOL_NODE_TYPE));
	}

	/**
	 * Joins the cluster as a node of the given name and type (CN, TE, TX or TOOL).
	 */
	public static void connect(String nodeName, String nodeType) {
		if (logger.isInfoEnabled()) logger.info("Connecting to the cluster as " + nodeName + " (" + nodeType + ")");
		MembershipManager.getInstance().connect(nodeName, nodeType);
	}

	/**
	 * Leaves the cluster.
	 */
	public static void disconnect() {
		MembershipManager.getInstance().disconnect();
	}
}
