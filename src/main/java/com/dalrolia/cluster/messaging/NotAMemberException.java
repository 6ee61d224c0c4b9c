package com.dalrolia.cluster.messaging;

/**
 * The destination of a message is no member of the cluster.
 */
public class NotAMemberException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAMemberException(String message) {
		super(message);
	}
}
