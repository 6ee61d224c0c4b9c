package com.dalrolia.cluster.management;

/**
 * The states of a cluster node, and of a host or of the cluster as seen from its nodes.
 */
public enum State {
	Stopped,
	Starting,
	Connected,
	Started
}
