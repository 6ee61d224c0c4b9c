package com.dalrolia.cluster.management;

import java.io.Serializable;
import java.util.Date;

/**
 * Identifies one run of a cluster node: its name, type and host, and the time it joined. Two runs
 * of the same node differ in their start time.
 */
public class NodeId implements Serializable, Comparable<NodeId> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String type;
	private final String hostName;
	private final long startTime;

	public NodeId(String name, String type, String hostName, long startTime) {
		this.name = name;
		this.type = type;
		this.hostName = hostName;
		this.startTime = startTime;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getHostName() {
		return hostName;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * The milliseconds since the node joined.
	 */
	public long getAge() {
		return System.currentTimeMillis() - startTime;
	}

	public Date getStartDate() {
		return new Date(startTime);
	}

	public String getFullName() {
		return name + '@' + hostName;
	}

	/**
	 * Older nodes come first; nodes that joined at the same time are ordered by name.
	 */
	public int compareTo(NodeId other) {
		if (startTime != other.startTime) {
			return startTime < other.startTime ? -1 : 1;
		}
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeId && ((NodeId) obj).name.equals(name) && ((NodeId) obj).startTime == startTime;
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ (int) (startTime ^ (startTime >>> 32));
	}

	@Override
	public String toString() {
		return name;
	}
}
