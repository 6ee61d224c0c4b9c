package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.messaging.Message;

/**
 * Message that tells the receiving node's FailoverCoordinator to fail over
 * orphaned work.
 */
public class FailoverTriggerMessage extends Message {

	/**
	 * Constructs a new FailoverTriggerMessage
	 */
	FailoverTriggerMessage() {
		super();
	}

	/**
	 * Starts failing over orphaned work
	 */
	@Override
	public void execute() {
		// A node on which startup() was never called ignores the trigger.
		if (FailoverCoordinator.getInstance() != null) {
			FailoverCoordinator.getInstance().giveOrphansHomes();
		}
	}
}
