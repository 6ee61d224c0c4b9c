package com.elronor.tradingengine.transport.system.consumption.active;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Timer;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The AnonymousConsumerDriver is responsible for consuming messages for any exchange point 
 * anonymously.  It will consume a message and attempt to dispatch a message, deleting the message 
 * from the transport if dispatch is successful, and then repeating until there are no more messages
 * to consume or the maximum number of transfers has been reached.
 */
public class AnonymousConsumerDriver extends ConsumerDriver {
	
	private static final Logger logger = Logger.getLogger(
			"com.elronor.tradingengine.transport.system.consumption.active.AnonymousConsumerDriver");
	
	/**
	 * When true, any allowance left after this node stops is handed to other nodes in turn.
	 */
	boolean invokedFromConsumptionManager;

	/**
	 * @param consumer to use for the message consumption
	 * @param exchangePointUserId is used during the tracking of exchange points
	 * @param invokedFromConsumptionManager whether remaining consumption may be handed on to other nodes
	 */
	public AnonymousConsumerDriver(Consumer consumer, DataStoreIdentity exchangePointUserId, boolean invokedFromConsumptionManager) {
		super(consumer, exchangePointUserId);
		this.invokedFromConsumptionManager = invokedFromConsumptionManager;
	}
	
	/**
	 * <p>Obtains a connection to the transport and begins consuming messages until either there are
	 * no more messages to consume or the maximum number of transfers for this connection has 
	 * been exceeded.</p>
	 * 
	 * <p>Attempts to dispatch a message after consuming the message, deleting the message from the 
	 * transport only if the dispatch is successful.</p> 
	 * 
	 * <P>Will attempt to send a message to the next node to consume messages if the maxAllowed 
	 * parameter is greater than 0 and the invokedFromConsumptionManager parameter is true. </p>
	 * 
	 * <p>A connection will be disconnected before a task is sent to another node.  If no task
	 * is sent, a disconnection will still be done.</p>
	 * 
	 * <p>The exchangePointUserId will be removed from the ExchangePointUsers hash map before
	 * returning.</p>
	 * 
	 * @param maxAllowed is used to indicate the maximum number of messages to consume.
	 * @return remaining messages allowed 
	 * @throws IllegalArgumentException when the maxAllowed is less than 1
	 */
	public int invoke(int maxAllowed) {
		if(maxAllowed < 1) {
			throw new IllegalArgumentException("maxAllowed must be greater than 0");
		}
		
		try {
			connect();
			int maxXfersPerConnection = consumer.getExchangePoint().getMaxMessagesPerConnection();
			// For example, with maxAllowed 10 and 4 per connection, at most 4 are consumed here.
			// The remaining 6 are then offered to the next node.
			int numToConsume = Math.min(maxAllowed, maxXfersPerConnection);
			
			while(numToConsume > 0) {
				if (SystemThrottle.getInstance().isSystemMaxed()) {
					// A maxed system or an empty transport ends consumption: 0 is returned and
					// nothing is handed on.
					maxAllowed = 0;
					break;
				}

				TransportMessage message = consume();
				// consume() also returns null after a TransportException, so a consume failure
				// ends the run just like an empty transport.
				if(message == null) {
					maxAllowed = 0;
					break;
				}
				
				// Counted before dispatch, so a message whose dispatch fails still uses up one of
				// the allowance.
				maxAllowed--;
				try {
					dispatchMessage(message);
					// Deleted only after a successful dispatch. On a MessageDispatchException the
					// message stays on the transport.
					delete();
				} catch (MessageDispatchException e) {
					logger.warn("Unable to dispatch transport message, not deleted", e);
					// This may throw a TransportException, which ends the loop through the outer
					// catch and returns maxAllowed as it stood.
					handleExceptionDuringDispatch(e);
				} catch (RuntimeException rethrow) {
					logger.warn(rethrow.getClass().getSimpleName() + " while dispatching transport message, not deleted.");
					handleExceptionDuringDispatch(rethrow);
					// Rethrown after the consumer is told, and the finally block still disconnects
					// and releases the user id.
					throw rethrow;
				}
				
				numToConsume--;
			}
			
			if(maxAllowed > 0) {
				// The connection is dropped before the hand-off. The finally block disconnects
				// again.
				disconnect();
				boolean cnt = invokedFromConsumptionManager;
				while(cnt && maxAllowed > 0 && !Thread.currentThread().isInterrupted()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Anonymous Consumer Driver sending message to next node to consume message.  MaxAllowed value: " + maxAllowed);
					}
					
					// Blocks until the other node responds with what is still left. The loop
					// repeats while that is above 0.
					maxAllowed = sendMessageToNextNode(maxAllowed);
				}
			}
		} catch (TransportException e) {
			logger.warn("Error while attempting to consume a message", e);
		} finally {
			disconnect();
			ExchangePointUsers.remove(exchangePointUserId);
		}
			
		return maxAllowed;
	}
	
	private TransportMessage consume() { 
		TransportMessage receivedMessage = null;
		ExchangePoint exchangePoint = consumer.getExchangePoint();
		String source = exchangePoint.toString();
		// Times every consume attempt per exchange point. The timer is stopped in finally, even
		// when consume fails.
		Timer.Context context = Metrics.getInstance().timer(Metrics.getName(METRIC_NAME, new String[]{"timer", source})).time();
		try {
			receivedMessage = consumer.consume();
			if(receivedMessage != null) {
				logger.info("Consumed a file from " + source);
			}
		} catch (TransportException e) {
			String errorStr = "Unable to consume a file from " + source;
			e.publishConsumeEvent(errorStr, consumer.getExchangePoint());
			logger.error(errorStr, e);
		} finally {
			context.stop();
		}
		
		return receivedMessage;
	}
	
	private void delete() {
		ExchangePoint exchangePoint = consumer.getExchangePoint();
		String source = exchangePoint.toString();
		try {
			consumer.delete();
			if(logger.isDebugEnabled()) {
				logger.debug("Deleted a file consumed from " + source);
			}
		} catch (TransportException e) {
			// A failed delete is only logged, and consumption goes on with the next message.
			logger.error("Error deleting a file consumed from " + source, e);
		}
	}

	private void handleExceptionDuringDispatch(
			Exception dispatchError)  throws TransportException {
		try {
			// The flag is true only for dispatch failures and false for any other exception.
			if(dispatchError instanceof MessageDispatchException) {
				consumer.handleExceptionDuringDispatch(dispatchError, true);
			} else {
				consumer.handleExceptionDuringDispatch(dispatchError, false);
			}
		} catch (TransportException e) {
			logger.error("Original exception " + dispatchError.getClass().getSimpleName() +
				" superseded by " + e.getClass().getSimpleName());
			throw e;
		}
	}
	
	private int sendMessageToNextNode(int maxAllowed) {
		ExchangePoint exchangePoint = consumer.getExchangePoint();
		AnonymousConsumerMessage consumerMessage = new AnonymousConsumerMessage(exchangePoint, maxAllowed);
		
		NodeId nextNodeId = getNextNode();
		
		try {
			// The response is expected to be an Integer holding the remaining allowance.
			maxAllowed = (Integer)Messenger.getInstance().sendWithResponse(consumerMessage, nextNodeId);
		} catch (NotAMemberException notAMember) {
			logger.info("The AnonymousConsumerDriver was unable to assign consumption to node " + nextNodeId.getName(), notAMember);
			
			// If the chosen node is not a member, the work falls back to this node.
			NodeId localNodeId = ClusterInfo.getInstance().getLocalNodeId();
			try {
				maxAllowed = (Integer) Messenger.getInstance().sendWithResponse(consumerMessage, localNodeId);
			} catch (NotAMemberException notAMember2) {
				logger.error("The AnonymousConsumerDriver was unable to assign consumption to the local node " + 
						localNodeId.getName(), notAMember2);
				
				// Wrapped so it propagates out of invoke; invoke's finally block still runs.
				throw new RuntimeException(notAMember2);
			} catch (InterruptedException e) {
				// On interruption the allowance is returned unchanged.
				logger.warn(null, e);
				Thread.currentThread().interrupt();
			}
			
		} catch (InterruptedException e) {
			logger.warn(null, e);
			Thread.currentThread().interrupt();
		}
		
		return maxAllowed;
	}
	
	private NodeId getNextNode() {
		ArrayList<NodeId> nodeIdList = new ArrayList<NodeId>();
        Set<NodeId> teNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
        // Only started preferred nodes are used. If none of them is started, all started TE nodes
        // are used.
        if(consumer.getExchangePoint().getConsumptionProps().usePreferredNodes()) {
        	for(NodeId node: teNodes) {
        		if(consumer.getExchangePoint().getConsumptionProps().getPreferredNodes().contains(node.getName())) {
        			nodeIdList.add(node);
        		}
        	}
        }
        
        if(nodeIdList.isEmpty()) {
        	nodeIdList.addAll(teNodes);
        }
        
        int indexOfLocalNodeId = nodeIdList.indexOf(ClusterInfo.getInstance().getLocalNodeId());
		// Round robin through the list. With [A, B, C], local B gives C and local C wraps to A. A
		// local node not in the list (index -1) gives A. With only the local node, it is chosen
		// itself.
		int indexOfNextNodeId = indexOfLocalNodeId < nodeIdList.size() - 1 ? indexOfLocalNodeId + 1 : 0;

		return nodeIdList.get(indexOfNextNodeId);
	}
}
