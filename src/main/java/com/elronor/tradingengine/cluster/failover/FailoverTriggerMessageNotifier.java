package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;

import org.apache.log4j.Logger;

/**
 * Sends a FailoverTriggerMessage either to the local node or to all nodes of a
 * given type in the cluster, each on its own thread.
 */
public class FailoverTriggerMessageNotifier {
	/** The logger instance for this class */
	private static final Logger log = Logger.getLogger(FailoverTriggerMessageNotifier.class
		.getName());

	/**
	 * Broadcasts a failover trigger message to all the nodes of the given type
	 * in the cluster
	 * 
	 * @param source The name given to the thread that sends the message
	 * @param nodeType The type of node that the message should be sent to
	 */
	public static void broadcastFailoverTriggerMessage(String source, final String nodeType) {
		// Sent from its own thread so the caller never waits on the broadcast; a failure is only
		// logged.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Messenger.getInstance().broadcast(new FailoverTriggerMessage(), new String[] { nodeType });
				} catch (BroadcastException e) {
					log.error("Could not broadcast failover trigger message", e);
				}
			}
		};
		new EventedThread(runnable, source).start();
	}

	/**
	 * Sends a failover trigger message to the local node
	 * 
	 * @param source The name given to the thread that sends the message
	 */
	public static void sendMessage(String source) {
		// Even the local node is reached through Messenger, so failover runs from the message's
		// execute() instead of the caller's thread, and a failure is only logged.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Messenger.getInstance().send(new FailoverTriggerMessage(),
						ClusterInfo.getInstance().getLocalNodeId());
				} catch (NotAMemberException e) {
					log.error("Could not broadcast failover trigger message", e);
				}
			}
		};
		new EventedThread(runnable, source).start();
	}
}
