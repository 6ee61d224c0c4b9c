/*
 * Singleton cluster listener that routes certificate exchange messages to TE nodes. A message
 * still in the New state is first moved, inside a transaction, into
 * CertExchangeMessageCreatedState with resubmit info. It is then wrapped in a proxy that runs
 * locally when this node is a TE node, or is sent to a TE node chosen round-robin. getInstance
 * creates the instance and runs initialize once. The membership callbacks then keep teNodes and
 * thisIsTeNode current under the instance lock.
 */
package com.dalrolia.collaboration.certexchange.messaging;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.haboob.util.RoundRobin;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Manages sending of certificate exchange messages to a TE node for processing
 *
 */
public class CertExchangeMessageSender implements MembershipListener {

	private static CertExchangeMessageSender instance = null;
	private static final Logger logger = Logger.getLogger(CertExchangeMessageSender.class);
	/**
	 * Rotation of started TE nodes, seeded in initialize and changed by the membership callbacks.
	 */
	private RoundRobin teNodes;
	private boolean thisIsTeNode;

	/**
	 * Get the singleton instance of this class
	 * @return singleton instance
	 */
	public synchronized static CertExchangeMessageSender getInstance() {
		if (null == instance) {
			instance = new CertExchangeMessageSender();
			instance.initialize();
		}
		return instance;
	}

	CertExchangeMessageSender() {
	}

	/**
	 * Takes a snapshot of started TE nodes and the local role first, then registers for membership
	 * changes, which update that snapshot from then on.
	 */
	void initialize() {
		Set<NodeId> startedTeNodes = getStartedTeNodes();
		teNodes = new RoundRobin<NodeId>(startedTeNodes);
		thisIsTeNode = startedTeNodes.contains(getLocalNodeId());
		registerAsClusterListener();
	}

	/**
	 * If the local node is a TE node, the message will be processed locally. Otherwise, send
	 * the message to an active TE node for processing.
	 * @param message message to send
	 */
	public synchronized void send(Message message) {
		// Only New messages are transitioned and committed; a message in any other state goes
		// straight to the proxy.
		if ("New".equals(message.getCurrentStateType())) {
			getEntityManager().getTransaction().begin();
			message.transitionState(new CertExchangeMessageCreatedState(true));
			message.setResubmitInfo(new ResubmitInfo(100, message.getCurrentStateType()));
			getEntityManager().getTransaction().commit();
			if (logger.isDebugEnabled()) {
				logger.debug("Transitioned message with core id " + message.getCoreId() + " to " + message.getCurrentStateType() + " state");
			}
		}

		// The proxy's flag is true when this node is not a TE node, as createProxy shows.
		CertExchangeMessageSenderProxy messageSenderProxy = createProxy(message);
		if (thisIsTeNode) {
			messageSenderProxy.execute();
		} else {
			dispatch(messageSenderProxy);
		}
	}

	/**
	 * Tries at most teNodes.size() nodes, each getNext moving the rotation on, and returns after
	 * the first successful send. For example, with three nodes that all throw NotAMemberException,
	 * or with no nodes, it only logs the warning.
	 */
	void dispatch(CertExchangeMessageSenderProxy messageSenderProxy) {
		for (int i = 0; i < teNodes.size(); i++) {
			NodeId nodeId = (NodeId) teNodes.getNext();
			if (logger.isDebugEnabled()) {
				logger.debug("Sending request to send certificate exchange message with core id " +
					messageSenderProxy.getMessageCoreId() + " to " + nodeId.getName());
			}
			try {
				Messenger.getInstance().send(messageSenderProxy, nodeId);
				return;
			} catch (NotAMemberException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error sending request to send certificate exchange message", e);
				}
			}
		}
		logger.warn("Unable to send request to send certificate exchange message with core id " + messageSenderProxy.getMessageCoreId() +
			" because there are no active TE nodes");
	}

	/**
	 * Called when any node's membership state changes
	 * @param nodeId NodeId of the node experiencing the state change
	 * @param previousState previous State
	 * @param newState new State
	 */
	public void membershipChange(
			NodeId nodeId,
			State previousState,
			State newState) {
		// Only Started and Stopped matter; any other new state is ignored.
		if (newState == State.Started) {
			nodeStarted(nodeId);
		} else if (newState == State.Stopped) {
			nodeStopped(nodeId);
		}
	}

	private synchronized void nodeStarted(NodeId node) {
		// Non-TE nodes are ignored; when the local node starts as a TE node, sends run locally
		// from then on.
		if (node.getType().equals("TE")) {
			teNodes.add(node);
			if (node.equals(getLocalNodeId())) {
				thisIsTeNode = true;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Added TE node " + node.getName());
			}
		}
	}

	private synchronized void nodeStopped(NodeId node) {
		if (node.getType().equals("TE")) {
			teNodes.remove(node);
			if (node.equals(getLocalNodeId())) {
				thisIsTeNode = false;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Removed TE node " + node.getName());
			}
		}
	}

	Set<NodeId> getStartedTeNodes() {
		return ClusterInfo.getInstance().getStartedNodes(new String[] { "TE" });
	}

	NodeId getLocalNodeId() {
		return ClusterInfo.getInstance().getLocalNodeId();
	}

	void registerAsClusterListener() {
		ClusterInfo.getInstance().registerListener(this);
	}

	CertExchangeMessageSenderProxy createProxy(Message message) {
		return new CertExchangeMessageSenderProxy(message, !thisIsTeNode);
	}

	EntityManager getEntityManager() {
		return PersistenceUtil.currentEntityManager();
	}
}
