package com.dalrolia.cluster.management;

/**
 * Told of every state change of a cluster node.
 */
public interface MembershipListener {

	void membershipChange(NodeId nodeId, State previousState, State newState);
}
