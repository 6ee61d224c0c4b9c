package com.dalrolia.cluster.management;

/**
 * A node definition can't be found, created or changed.
 */
public class NodeDefinitionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NodeDefinitionException(String message) {
		super(message);
	}

	public NodeDefinitionException(String message, Throwable cause) {
		super(message, cause);
	}
}
