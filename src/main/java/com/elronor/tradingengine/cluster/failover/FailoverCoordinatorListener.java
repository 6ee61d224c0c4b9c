package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.management.NodeId;

/**
 * An interface that can be implemented by objects that want to be notified
 * when the FailoverCoordinator starts and finishes processing.
 */
public interface FailoverCoordinatorListener {
	/**
	 * This method will be notified when the FailoverCoordinator has started
	 * processing.
	 * 
	 * @param node An instance of NodeId indicating the node on which it started
	 *            failing over work
	 */
	public void startedOn(NodeId node);

	/**
	 * This method will be called by the FailoverCoordinator when it is finished
	 * processing orphaned work.
	 * 
	 * @param node A nodeId indicating the node on which it finished
	 */
	public void finishedOn(NodeId node);
}
