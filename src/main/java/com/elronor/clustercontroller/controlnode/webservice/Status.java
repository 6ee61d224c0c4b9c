package com.elronor.clustercontroller.controlnode.webservice;

import java.io.Serializable;

/**
 * The running status of a node, a machine or the cluster: NotRunning, Starting or Running.
 */
public class Status implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;

	public Status() {
	}

	public Status(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return status;
	}
}
