package com.dalrolia.cluster.messaging;

import com.dalrolia.cluster.management.NodeId;

import java.io.Serializable;

/**
 * A unit of work sent to a cluster node, which runs execute(). A message sent with
 * Messenger.sendWithResponse hands its result back with respond().
 */
public abstract class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private NodeId source;

	private transient Messenger.Delivery delivery;

	/**
	 * The work of the message, run on the destination node.
	 */
	public abstract void execute() throws Throwable;

	/**
	 * The node that sent the message.
	 */
	public NodeId getSource() {
		return source;
	}

	/**
	 * Hands the result back to the sender waiting in sendWithResponse.
	 */
	protected void respond(Serializable response) {
		Messenger.getInstance().respond(response, this);
	}

	void setSource(NodeId source) {
		this.source = source;
	}

	Messenger.Delivery getDelivery() {
		return delivery;
	}

	void setDelivery(Messenger.Delivery delivery) {
		this.delivery = delivery;
	}
}
