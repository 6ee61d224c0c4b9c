/*
 * Holds a name and a Status so that a collection of them can be sorted by node name.
 */
package com.elronor.clustercontroller.controlnode.webservice;

/**
 * A node status that sorts by node name, for listing.
 */
public class SortedNodeStatus implements Comparable<SortedNodeStatus> {

	private final String name;
	private final Status status;

	public SortedNodeStatus(String name, Status status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public int compareTo(SortedNodeStatus other) {
		// String.valueOf lets a null name compare as the text "null". So a node with a null name
		// sorts after "node1", because 'u' comes after 'o'.
		return String.valueOf(name).compareTo(String.valueOf(other.name));
	}
}
