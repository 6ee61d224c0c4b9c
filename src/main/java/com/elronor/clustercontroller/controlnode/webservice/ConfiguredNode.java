/*
 * A serializable bean, written and read through its getters and setters by the bean mappings that
 * ClusterInfoServiceSoapBindingStub registers.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import java.io.Serializable;

/**
 * A node defined in the cluster: its name, type, host, and whether it is restarted automatically.
 */
public class ConfiguredNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The bean serializer works from the property accessors, so renaming a getter or setter
	 * changes the element names on the wire.
	 */
	private String name;
	private String type;
	private String hostName;
	/**
	 * This is false unless set.
	 */
	private boolean autoRestart;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isAutoRestart() {
		return autoRestart;
	}

	public void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}
}
