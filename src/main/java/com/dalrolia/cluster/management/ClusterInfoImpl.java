/*
 * Holds the single ClusterInfo instance that ClusterInfo.getInstance() returns; the private
 * constructor allows no other.
 */
package com.dalrolia.cluster.management;

/**
 * The ClusterInfo of this VM.
 */
public class ClusterInfoImpl extends ClusterInfo {

	private static final ClusterInfoImpl instance = new ClusterInfoImpl();

	public static ClusterInfoImpl getInstance() {
		return instance;
	}

	private ClusterInfoImpl() {
	}
}
