/*
 * Sends a resubmit request for a message core id to a node of type TE and retries, taking the next
 * node from teNodes each time, until one accepts. A single instance, built when the class loads,
 * holds teNodes. It is seeded from the started TE nodes and then kept current by the membership
 * callbacks, which share the instance's monitor with the node selection in resubmit. Each attempt
 * sends a ResubmitManagerMessage and waits for its Boolean reply. A false reply or
 * NotAMemberException leads to a recursive retry with a higher attempt count, and only an accepted
 * request publishes a Messaging_Message_Resubmit event.
 */
package com.elronor.tradingengine.messaging.resubmits;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.haboob.util.RoundRobin;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import org.apache.log4j.Logger;

public class ResubmitManager implements MembershipListener {

	private static final Logger logger = Logger.getLogger(ResubmitManager.class);
	/**
	 * Created during class initialisation, so ClusterInfo.getInstance() must be usable when this
	 * class is first loaded.
	 */
	private static ResubmitManager instance = new ResubmitManager();
	private static final int MAXIMUM_RESUBMIT_ATTEMPTS = 20;
	private RoundRobin teNodes;

	public static ResubmitManager getInstance() {
		return instance;
	}

	private ResubmitManager() {
		this.teNodes = new RoundRobin(ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"}));
		ClusterInfo.getInstance().registerListener(this);
	}

	public void resubmit(String messageCoreId) throws ResubmitFailedException {
		resubmit(messageCoreId, 0);
	}

	/**
	 * Starts at attempt 0 with a null user, so the published event's ByUser entry is null.
	 */
	public void resubmit(String messageCoreId, int requestedMessageHandlerState) throws ResubmitFailedException {
		resubmit(messageCoreId, requestedMessageHandlerState, 0, null);
	}

	public void resubmit(String messageCoreId, int requestedMessageHandlerState, int attemptNumber, String user) throws ResubmitFailedException {
		// attemptNumber counts sends already made. Calls entered with 0 through 19 each send once,
		// and the call entered with 20 throws, so at most 20 sends happen per request.
		if (attemptNumber >= MAXIMUM_RESUBMIT_ATTEMPTS) {
			logger.warn("Unable to resubmit the message with core id " + messageCoreId + " because max attempts has been exceeded");
			throw new ResubmitFailedException("Unable to resubmit the message with core id " + messageCoreId + " because max attempts has been exceeded");
		}
		attemptNumber++;
		NodeId nextTeNode;
		// Only node selection holds the monitor. The send runs outside it, so nodeStarted and
		// nodeStopped are not held up by a send waiting for its reply.
		synchronized (this) {
			if (this.teNodes.size() == 0) {
				logger.warn("Unable to resubmit the message with core id " + messageCoreId + " because there are no active TE nodes");
				throw new ResubmitFailedException("Unable to resubmit the message with core id " + messageCoreId + " because there are no active TE nodes");
			}
			nextTeNode = (NodeId)this.teNodes.getNext();
		}
		logger.debug("Sending resubmit request for message with core id " + messageCoreId + " and MessageHandlerState " + requestedMessageHandlerState + " to " + nextTeNode.getName());
		try {
			boolean success = sendResubmitMessage(new ResubmitManagerMessage(messageCoreId, requestedMessageHandlerState), nextTeNode);
			if (!success) {
				// The retry publishes the event itself once it succeeds
				resubmit(messageCoreId, requestedMessageHandlerState, attemptNumber, user);
				return;
			}
			ExtendedEventContent extendedEventContent = new ExtendedEventContent("Message Resubmitted");
			extendedEventContent.add("CoreId", messageCoreId);
			extendedEventContent.add("MessageHandlerState", Integer.valueOf(requestedMessageHandlerState));
			extendedEventContent.add("ByUser", user);
			Event.publish(EventType.Messaging_Message_Resubmit, extendedEventContent);
		} catch (NotAMemberException e) {
			resubmit(messageCoreId, requestedMessageHandlerState, attemptNumber, user);
		} catch (InterruptedException e) {
			// An interrupted send is logged, no event is published and the caller is told the
			// resubmit failed.
			logger.warn(null, e);
			Thread.currentThread().interrupt();
			throw new ResubmitFailedException("Unable to resubmit the message with core id " + messageCoreId + " because the request was interrupted");
		}
	}

	/**
	 * The reply is cast to Boolean. ResubmitManagerMessage answers with
	 * ResubmitScheduler.schedule's result, which is false only when that node's system throttle is
	 * maxed.
	 */
	private boolean sendResubmitMessage(ResubmitManagerMessage message, NodeId nextTeNode) throws NotAMemberException, InterruptedException {
		return ((Boolean)Messenger.getInstance().sendWithResponse(message, nextTeNode)).booleanValue();
	}

	/**
	 * Only Started and Stopped transitions change teNodes; every other state is ignored.
	 */
	public void membershipChange(NodeId nodeId, State previousState, State newState) {
		if (newState == State.Started)
			nodeStarted(nodeId);
		else if (newState == State.Stopped)
			nodeStopped(nodeId);
	}

	public synchronized void nodeStarted(NodeId node) {
		if (node.getType().equals("TE"))
			this.teNodes.add(node);
	}

	public synchronized void nodeStopped(NodeId node) {
		if (node.getType().equals("TE"))
			this.teNodes.remove(node);
	}
}
