/*
 * Cluster message reporting whether the failover coordinator is active; it answers false when no
 * coordinator instance exists.
 */
package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.messaging.Message;

public class IsFailoverCoordinatorActive extends Message {

	public void execute() throws Throwable {
		
		FailoverCoordinator fc = FailoverCoordinator.getInstance();
		respond(fc == null ? Boolean.FALSE : fc.isActive());
	}

}
