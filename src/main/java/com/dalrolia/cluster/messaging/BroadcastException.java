package com.dalrolia.cluster.messaging;

/**
 * A broadcast could not be delivered to all of its nodes.
 */
public class BroadcastException extends Exception {

	private static final long serialVersionUID = 1L;

	public BroadcastException(String message, Throwable cause) {
		super(message, cause);
	}
}
