package com.dalrolia.cluster.management;

import com.dalrolia.cluster.bus.membership.MembershipManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Answers what the cluster holds: its running nodes (the members of the cluster bus) and their
 * states, merged with the defined nodes, which count as Stopped while they don't run.
 */
public class ClusterInfo {

	private static final Logger logger = Logger.getLogger(ClusterInfo.class);

	public static ClusterInfo getInstance() {
		return ClusterInfoImpl.getInstance();
	}

	protected ClusterInfo() {
	}

	public NodeId getLocalNodeId() {
		return MembershipManager.getInstance().getLocalNodeId();
	}

	/**
	 * True when the local node is Started.
	 */
	public boolean isStarted() {
		NodeId local = getLocalNodeId();
		return local != null && MembershipManager.getInstance().getState(local) == State.Started;
	}

	public HashSet<NodeId> getStartedNodes(String... types) {
		return getNodes(false, null, new State[] { State.Started }, types);
	}

	/**
	 * The running nodes of the types, whatever their state.
	 */
	public HashSet<NodeId> getConnectedNodes(String... types) {
		return getNodes(false, null, null, types);
	}

	/**
	 * The running nodes of the types (all types for null), in one of the states (any for null), and
	 * on the host when matchHost is set.
	 */
	public HashSet<NodeId> getNodes(boolean matchHost, String hostName, State[] states, String... types) {
		HashSet<NodeId> result = new HashSet<NodeId>();
		List<State> stateList = states == null ? null : Arrays.asList(states);
		List<String> typeList = types == null ? null : Arrays.asList(types);
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			State state = MembershipManager.getInstance().getState(nodeId);
			if (state != null && (typeList == null || typeList.contains(nodeId.getType()))
					&& (stateList == null || stateList.contains(state))
					&& (!matchHost || nodeId.getHostName().equals(hostName))) {
				result.add(nodeId);
			}
		}
		return result;
	}

	/**
	 * The running node of the types that joined first, or null when none runs.
	 */
	public NodeId getOldest(String[] types) {
		List<String> typeList = Arrays.asList(types);
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			if (typeList.contains(nodeId.getType())) {
				return nodeId;
			}
		}
		return null;
	}

	/**
	 * The nodes that host the host singletons: on each host, its oldest running node of the types.
	 */
	public List<NodeId> getHostSingletonNodes(String[] types) {
		List<String> hosts = new ArrayList<String>();
		List<NodeId> result = new ArrayList<NodeId>();
		List<String> typeList = Arrays.asList(types);
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			if (typeList.contains(nodeId.getType()) && !hosts.contains(nodeId.getHostName())) {
				hosts.add(nodeId.getHostName());
				result.add(nodeId);
			}
		}
		return result;
	}

	public boolean isOldest(String[] types) {
		NodeId local = getLocalNodeId();
		return local != null && local.equals(getOldest(types));
	}

	/**
	 * The running node of that name or full name (name@host, as stored with the node's work), or null.
	 */
	public NodeId getNodeId(String nodeName) {
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			if (nodeId.getName().equals(nodeName) || nodeId.getFullName().equals(nodeName)) {
				return nodeId;
			}
		}
		return null;
	}

	/**
	 * The state of a running node, Stopped for a defined node that doesn't run, else null.
	 */
	public State getNodeState(String nodeName) {
		NodeId nodeId = getNodeId(nodeName);
		if (nodeId != null) {
			return MembershipManager.getInstance().getState(nodeId);
		}
		return getDefinition(nodeName) != null ? State.Stopped : null;
	}

	/**
	 * The states by node name of the running and defined nodes of the types (all for null).
	 */
	public HashMap<String, State> getNodeStates(String[] types) {
		HashMap<String, State> result = new HashMap<String, State>();
		List<String> typeList = types == null ? null : Arrays.asList(types);
		for (NodeDefinition definition : getDefinitions()) {
			if (typeList == null || typeList.contains(definition.getType())) {
				result.put(definition.getName(), State.Stopped);
			}
		}
		for (NodeId nodeId : getConnectedNodes(types)) {
			State state = MembershipManager.getInstance().getState(nodeId);
			if (state != null) {
				result.put(nodeId.getName(), state);
			}
		}
		return result;
	}

	public String getType(String nodeName) {
		NodeId nodeId = getNodeId(nodeName);
		if (nodeId != null) {
			return nodeId.getType();
		}
		NodeDefinition definition = getDefinition(nodeName);
		return definition == null ? null : definition.getType();
	}

	public String getHostName(String nodeName) {
		NodeId nodeId = getNodeId(nodeName);
		if (nodeId != null) {
			return nodeId.getHostName();
		}
		NodeDefinition definition = getDefinition(nodeName);
		return definition == null ? null : definition.getHostName();
	}

	/**
	 * The hosts of the running and the defined nodes.
	 */
	public HashSet<String> getHostNames() {
		HashSet<String> result = new HashSet<String>();
		for (NodeId nodeId : MembershipManager.getInstance().getMembership()) {
			result.add(nodeId.getHostName());
		}
		for (NodeDefinition definition : getDefinitions()) {
			result.add(definition.getHostName());
		}
		return result;
	}

	/**
	 * The state of a host: that of its most advanced running node, Stopped when none runs there,
	 * and null for a host the cluster doesn't know.
	 */
	public State getHostState(String hostName) {
		State result = null;
		for (NodeId nodeId : getNodes(true, hostName, null, (String[]) null)) {
			State state = MembershipManager.getInstance().getState(nodeId);
			if (state != null && (result == null || state.compareTo(result) > 0)) {
				result = state;
			}
		}
		if (result == null && getHostNames().contains(hostName)) {
			result = State.Stopped;
		}
		return result;
	}

	public Collection<String> getNames(Collection<NodeId> nodeIds) {
		List<String> result = new ArrayList<String>(nodeIds.size());
		for (NodeId nodeId : nodeIds) {
			result.add(nodeId.getName());
		}
		return result;
	}

	public void registerListener(MembershipListener listener) {
		MembershipManager.getInstance().registerListener(listener);
	}

	public void deregisterListener(MembershipListener listener) {
		MembershipManager.getInstance().deregisterListener(listener);
	}

	private static Collection<NodeDefinition> getDefinitions() {
		try {
			return NodeDefinitionManager.getInstance().getAll();
		} catch (SQLException e) {
			logger.error("Unable to read the node definitions", e);
			return new ArrayList<NodeDefinition>();
		}
	}

	private static NodeDefinition getDefinition(String nodeName) {
		try {
			return NodeDefinitionManager.getInstance().getByName(nodeName);
		} catch (Exception e) {
			logger.error("Unable to read the definition of node " + nodeName, e);
			return null;
		}
	}
}
