/*
 * Carries one row of the node definitions as an immutable value identified by its name alone:
 * ordering, equality and hash code all use only the name, so other fields never tell two
 * definitions apart.
 */
package com.dalrolia.cluster.management;

import java.io.Serializable;

/**
 * A configured cluster node: a row of the NodeDefinitions table. started tells whether the node
 * is to run.
 */
public class NodeDefinition implements Serializable, Comparable<NodeDefinition> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String hostName;
	private final String type;
	private final boolean started;

	NodeDefinition(String name, String hostName, String type, boolean started) {
		this.name = name;
		this.hostName = hostName;
		this.type = type;
		this.started = started;
	}

	public String getName() {
		return name;
	}

	public String getHostName() {
		return hostName;
	}

	public String getType() {
		return type;
	}

	/**
	 * Package-private, so only code of this package reads whether the node is to run.
	 */
	boolean isStarted() {
		return started;
	}

	/**
	 * Ordering by name lets a TreeSet keep definitions sorted by name and keep a single entry per
	 * name.
	 */
	public int compareTo(NodeDefinition other) {
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeDefinition && ((NodeDefinition) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "NodeDefinition[name=" + name + ", hostName=" + hostName + ", type=" + type + ", started=" + started + "]";
	}
}
