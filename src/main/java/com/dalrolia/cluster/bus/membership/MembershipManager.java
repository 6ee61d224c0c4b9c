package com.dalrolia.cluster.bus.membership;

import com.dalrolia.cluster.bus.ClusterBus;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The membership of the cluster bus on this machine: the nodes that run in this VM, each with its
 * state, and the listeners told of every state change. The first node that connects is the local
 * node. In a node process (system property dalrolia.cluster.executive.enabled=true) the first
 * connect also joins the ClusterBus, which adds the nodes of the other processes of the cluster.
 */
public class MembershipManager {

	private static final Logger logger = Logger.getLogger(MembershipManager.class);

	private static final MembershipManager instance = new MembershipManager();

	private final Map<NodeId, State> members = new HashMap<NodeId, State>();
	private final List<MembershipListener> listeners = new CopyOnWriteArrayList<MembershipListener>();
	private NodeId localNodeId;
	private volatile ClusterBus bus;
	private final Object busLock = new Object();

	public static MembershipManager getInstance() {
		return instance;
	}

	private MembershipManager() {
	}

	/**
	 * Joins a node of this VM to the cluster in the Connected state.
	 *
	 * @return the id of the new member
	 */
	public NodeId connect(String nodeName, String nodeType) {
		openBus();
		NodeId nodeId;
		synchronized (this) {
			long startTime = System.currentTimeMillis();
			for (NodeId member : members.keySet()) {
				if (member.getName().equals(nodeName)) {
					throw new IllegalStateException("Node " + nodeName + " is already a member");
				}
				// keeps the join order in the start times, so the first node stays the oldest
				startTime = Math.max(startTime, member.getStartTime() + 1);
			}
			nodeId = new NodeId(nodeName, nodeType, getLocalHostName(), startTime);
			members.put(nodeId, null);
			if (localNodeId == null) {
				localNodeId = nodeId;
			}
		}
		logger.info("Node " + nodeName + " of type " + nodeType + " joins the cluster");
		setState(nodeId, State.Connected);
		return nodeId;
	}

	/**
	 * Leaves the cluster with every node of this VM.
	 */
	public void disconnect() {
		ClusterBus closing = bus;
		List<NodeId> nodes = getMembership();
		for (NodeId nodeId : nodes) {
			if (closing == null || !closing.isRemote(nodeId)) {
				setState(nodeId, State.Stopped);
			}
		}
		synchronized (this) {
			members.clear();
			localNodeId = null;
			bus = null;
		}
		if (closing != null) {
			closing.close();
		}
	}

	/**
	 * The bus to the other processes of the cluster, or null when this VM keeps its nodes to itself.
	 */
	public ClusterBus getBus() {
		return bus;
	}

	private void openBus() {
		synchronized (busLock) {
			synchronized (this) {
				if (bus != null || !members.isEmpty() || !Boolean.getBoolean("dalrolia.cluster.executive.enabled")) {
					return;
				}
			}
			// outside the membership lock: the nodes of the other processes join while the bus opens
			try {
				bus = ClusterBus.open(this);
			} catch (Exception e) {
				throw new IllegalStateException("Unable to join the cluster bus", e);
			}
		}
	}

	public synchronized NodeId getLocalNodeId() {
		return localNodeId;
	}

	/**
	 * The members, oldest first.
	 */
	public synchronized List<NodeId> getMembership() {
		List<NodeId> result = new ArrayList<NodeId>(members.keySet());
		Collections.sort(result);
		return result;
	}

	/**
	 * The state of a member, or null for a node that is no member.
	 */
	public synchronized State getState(NodeId nodeId) {
		return members.get(nodeId);
	}

	/**
	 * Moves a member to a new state and tells the listeners; a stopped node leaves the membership.
	 * A node of another process is moved there.
	 */
	public void setState(NodeId nodeId, State newState) {
		ClusterBus current = bus;
		if (current != null && current.isRemote(nodeId)) {
			current.requestState(nodeId, newState);
		} else if (update(nodeId, newState) && current != null) {
			current.announce(nodeId);
		}
	}

	/**
	 * Records the new state of a member here and tells the listeners.
	 *
	 * @return false when the member was in that state already
	 */
	public boolean update(NodeId nodeId, State newState) {
		State previousState;
		synchronized (this) {
			previousState = members.get(nodeId);
			if (previousState == newState || (newState == State.Stopped && !members.containsKey(nodeId))) {
				return false;
			}
			if (newState == State.Stopped) {
				members.remove(nodeId);
			} else {
				members.put(nodeId, newState);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Node " + nodeId + " changes from " + previousState + " to " + newState);
		}
		for (MembershipListener listener : listeners) {
			try {
				listener.membershipChange(nodeId, previousState == null ? State.Stopped : previousState, newState);
			} catch (RuntimeException e) {
				logger.error("Membership listener " + listener + " failed", e);
			}
		}
		return true;
	}

	public void registerListener(MembershipListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void deregisterListener(MembershipListener listener) {
		listeners.remove(listener);
	}

	private static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("Unable to get the local host name", e);
			return "localhost";
		}
	}
}
