/*
 * A serializable bean that pairs a node name with a Status. It is written and read as a registered
 * bean, and arrays of it are mapped too.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import java.io.Serializable;

/**
 * The status of one node of the cluster.
 */
public class NodeStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Status is itself a registered bean, so this nests as one.
	 */
	private Status status;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
