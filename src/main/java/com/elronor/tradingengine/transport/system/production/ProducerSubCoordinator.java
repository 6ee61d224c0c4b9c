package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.production.clusterBusMessages.InitiateProduction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * This object is used to keep track of the number of available producers.
 */
public class ProducerSubCoordinator
{
	private static final Logger logger = Logger.getLogger(ProducerSubCoordinator.class.getName());
	
	private static final String METRIC_NAME = "MessageProduction";
	

	private final long exchangePointOID;

	/**
	 * Count of production jobs in flight for this exchange point. Every increment here is matched
	 * by a decrement in jobFinished, unless the finished job's slot is handed straight to a queued
	 * item.
	 */
	private int activeProducers;


	/**
	 * Used internally to create a new inbound sub coordinator object. All access
	 * will be performed through the inbound producer coordinator.
	 * @param exchangePointOID ExchangePointOID
	 */
	protected ProducerSubCoordinator(long exchangePointOID)
	{
		this.exchangePointOID = exchangePointOID;
		this.activeProducers = 0;
		
		ExchangePoint prodExchangePoint = PersistenceUtil.currentEntityManager().find(ExchangePoint.class, exchangePointOID);
		if(prodExchangePoint != null)
		{
			
			// The gauge is registered only if the exchange point is found. It is named by its
			// friendly name and reads the count without locking.
			Metrics.getInstance().register( Metrics.getName( METRIC_NAME,  new String[]{"ActiveProducerTasks",
					prodExchangePoint.getFriendlyName()}),  
					new Gauge<Integer>() {
							@Override
							public Integer getValue() {
								return activeProducers;
							}
						});
		}
		
	}

	/**
	 * Returns true if the sub transport can produce the message immediately.
	 * @param messageOID The message to produce
	 * @param nodeId node Id of production
	 * @param maxConcurrentConnections Max job limit for this EP
	 * @param useMaxConcurrent Whether to limit concurrent
	 * @return Boolean whether we can produce 
	 */
	protected synchronized Boolean canProduceNow(NodeId nodeId, long partnerOID, long messageOID, int maxConcurrentConnections, boolean useMaxConcurrent, boolean isScheduledOn, boolean forceQueue)
	{
		if(logger.isDebugEnabled()) logger.debug("Queued message with OID: " 
				+ messageOID + " forceQueue:" + forceQueue + " isScheduleOn:" + isScheduledOn
				+ " activeProducers: " + activeProducers
				+ " maxConcurrentConnections: " + maxConcurrentConnections
				+ " useMaxConcurrent: " + useMaxConcurrent);	

		//if this producer is forced to be queued, OR
		//  if this exchange point is not scheduled, OR
		//  if we have no room for more jobs AND we are tracking max jobs, OR
		//  if there are other queued messages for this exchange point
		if(forceQueue || !isScheduledOn || 
				(activeProducers >= maxConcurrentConnections && useMaxConcurrent) ||
					ProductionQueue.getInstance().getQueueSizeByExchangePoint(exchangePointOID) > 0)
		{
			//queue it up
			ProductionQueue.getInstance().addItemToQueue(messageOID, 
		                                                 exchangePointOID, 
		                                                 partnerOID, 
		                                                 nodeId.getName(), 
		                                                 forceQueue);

			//return false
			return Boolean.FALSE;
		}

		//if we are not maxing out connections
		if(logger.isDebugEnabled()) logger.debug("Incrementing active job count for ExchangePoint with OID = "
				+ exchangePointOID
				+ " to "
				+ (activeProducers + 1 )
				+ " of "
				+ maxConcurrentConnections
				+ " for message: " + messageOID);

		//immediately increment the active producers
		activeProducers++;

		//indicate that we should produce the message immediately
		return Boolean.TRUE;
	}

	/**
	 * Returns true if an inbound polling producer can immediately run.
	 * Note we do not check the queue since we do not want to block polling on
	 * things in the queue.
	 * @param maxConcurrentConnections Max job limit for this EP
	 * @return Boolean whether we can produce 
	 */
	protected synchronized Boolean canInitiatePollingProducerNow(int maxConcurrentConnections)
	{
		// Polling producers always respect the maximum, whatever useMaxConcurrent says. They do
		// not look at the queue, so queued messages cannot hold polling back.
		if( activeProducers >= maxConcurrentConnections)
		{
			return Boolean.FALSE;
		}

		//if this exchange point is missing or not scheduled then return false
		ExchangePoint prodExchangePoint = PersistenceUtil.currentEntityManager().find(ExchangePoint.class, exchangePointOID);
		if(prodExchangePoint == null || !prodExchangePoint.isScheduledOn())
		{
			return Boolean.FALSE;
		}

		//otherwise mark it as running and bump the job count
		if(logger.isDebugEnabled()) logger.debug("Incrementing active job count for ExchangePoint with OID = "
				+ exchangePointOID
				+ " to "
				+ (activeProducers + 1 )
				+ " of "
				+ maxConcurrentConnections);

		//we do want to increment the active producers for polling producers too
		activeProducers++;

		//indicate that we should produce the message immediately
		return Boolean.TRUE;
	}
	
	
	
	
	/**
	 * Returns true if the sub transport can produce the queued message immediately.
	 * @param queuedItem The queued item to produce
	 * @param maxConcurrentConnections Max job limit for this EP
	 * @param useMaxConcurrent Whether to limit concurrent
	 * @return Boolean whether we can produce 
	 */
	protected synchronized Boolean canProduceQueuedMessageNow(
		ProductionQueuedItem queuedItem, 
		int maxConcurrentConnections, 
		boolean useMaxConcurrent)
	{
		// If we are still over the limit then don't try to produce
		if (activeProducers >= maxConcurrentConnections && useMaxConcurrent)
		{
			return Boolean.FALSE;
		}

		if(logger.isDebugEnabled()) logger.debug("Producing queued message : " + queuedItem.toString());

		//get the owner node that is grabbing the message
		NodeId ownerNodeId = findProductionNode(queuedItem.getOwnerNodeName());

		//create the Initiate Production message
		InitiateProduction initiateProductionMessage = new InitiateProduction(null, 
				queuedItem.getMessageOID(),
		    	queuedItem.getProductionExchangePointOID());

		try 
		{
			//a thrown exception will be caught below
			Messenger.getInstance().send(initiateProductionMessage, ownerNodeId);

			//bump the active job count
			if(logger.isDebugEnabled()) logger.debug("Incrementing active job count for ExchangePoint with OID = "
					+ queuedItem.getProductionExchangePointOID()
					+ " to "
					+ (activeProducers + 1 )
					+ " of "
					+ maxConcurrentConnections);

			// The count is raised only after the send succeeded. A failed send puts the item back
			// in the queue.
			activeProducers++;
		} 
		catch (NotAMemberException nme) 
		{
			if(logger.isDebugEnabled()) logger.debug("Could not initiate production on node " 
					+ ownerNodeId.getName() + " because it is no longer a member of the cluster", nme);

			//requeue the message
			ProductionQueue.getInstance().reQueue(queuedItem);
		}

		//else tell the caller to produce immediately as we are bumping the number of
		//jobs now running
		return Boolean.TRUE;
	}

	/**
	 * Marks a job as finished. If there is more work to do then it grabs it and 
	 * sends an InitiateProduction message for it.
	 * @param nodeId Node Id to flag as producing
	 * @param connectionId Connection to lock against
	 * @param singleProductionMode Set to true if we SHOULD NOT produce again
	 */
	protected synchronized void jobFinished(NodeId nodeId, String connectionId, boolean singleProductionMode)
	{
		if(logger.isDebugEnabled()) logger.debug("jobFinished called for ExchangePointOID " + exchangePointOID);

		//if we were told that this is a one off thread 
		if(singleProductionMode)
		{
			//the polling produce just wants to immediately decrement and not start anything
			if(logger.isDebugEnabled()) logger.debug("Decrementing active job count for ExchangePoint with OID = "
					+ exchangePointOID
					+ " to "
					+ (activeProducers - 1)
					+ " AND not trying to produce again (single production)");

			activeProducers--;
		}
		else if(connectionId == null)
		{
			//grab the exchange point from the queue
			ProductionQueuedItem queueItem = ProductionQueue.getInstance().getNextQueuedItemByExchangePoint(exchangePointOID);

			//if we have nothing to do then simply leave
			if(queueItem == null)
			{
				if(logger.isDebugEnabled()) logger.debug("Decrementing active job count for ExchangePoint with OID = "
						+ exchangePointOID
						+ " to "
						+ (activeProducers - 1));

				//drop the active producers
				activeProducers--;

				return;
			}

			if(logger.isDebugEnabled()) logger.debug("Found queued message to produce: " + queueItem.toString());

			//get the owner node that is grabbing the message
			NodeId ownerNodeId = findProductionNode(queueItem.getOwnerNodeName());

			//create the Initiate Production message
			InitiateProduction initiateProductionMessage = new InitiateProduction(null,
					queueItem.getMessageOID(),
			    	queueItem.getProductionExchangePointOID());

			try 
			{
				//there are no more connections to wait on so send this guy out
				Messenger.getInstance().send(initiateProductionMessage, ownerNodeId);
			} 
			catch (NotAMemberException nme) 
			{
				if(logger.isDebugEnabled()) logger.debug("Could not initiate production on node " 
						+ ownerNodeId.getName() + " because it is no longer a member of the cluster", nme);

				//requeue the message
				ProductionQueue.getInstance().reQueue(queueItem);

				//the finished job's slot was not handed over, so release it
				activeProducers--;
			}
		}
		else
		{
			//there is a connection that is going to be pumped - check the queue for a 
			//connection ID
			ProductionQueuedItem queueItem = ProductionQueue.getInstance().getNextQueueItemByConnectionId(connectionId);

			if(queueItem == null)
			{
				if(logger.isDebugEnabled()) logger.debug("Decrementing active job count for ExchangePoint with OID = "
						+ exchangePointOID
						+ " to "
						+ (activeProducers - 1));

				//drop the active producers
				activeProducers--;

				return;
			}

			if(logger.isDebugEnabled()) logger.debug("Found queued message to produce: " 
					+ queueItem.toString() + " with connection ID: " + connectionId);

			//there is a connectionId match so create a new InitiateProduction Message using
			//that connection ID and send it off to the node
			InitiateProduction initiateProductionMessage = new InitiateProduction(connectionId,
					queueItem.getMessageOID(),
			    	queueItem.getProductionExchangePointOID());

			try 
			{
				//send this guy out on the given node
				Messenger.getInstance().send(initiateProductionMessage, nodeId);
			} 
			catch (NotAMemberException nme) 
			{
				if(logger.isDebugEnabled()) logger.debug("Could not initiate production on node " 
						+ nodeId.getName() + " because it is no longer a member of the cluster", nme);

				//could not find the right node so remove the connection ID and node owner
				//and add it back to the queue
				queueItem.setConnectionId(null);
				// Clearing the connection and owner lets the requeued item be produced on any
				// node, not only the one that is gone.
				queueItem.setConnectionNodeOwner(null);
				ProductionQueue.getInstance().reQueue(queueItem);

				//the finished job's slot was not handed over, so release it
				activeProducers--;
			}
		}
	}

	/**
	 * Called when we need to release a queued locked message
	 * @param queueItem Item from the queue
	 * @param nodeId Node to pump to
	 * @param connectionId Connection to lock against
	 */
	protected synchronized void releasedQueuedMessage(ProductionQueuedItem queueItem, NodeId nodeId, String connectionId)
	{
		//immediately increment the counter
		activeProducers++;

		//create the production message for the given connection
		InitiateProduction initiateProductionMessage = new InitiateProduction(connectionId,
				queueItem.getMessageOID(),
		    	queueItem.getProductionExchangePointOID());

		try 
		{
			//send this guy out on the given node
			Messenger.getInstance().send(initiateProductionMessage, nodeId);
		} 
		catch (NotAMemberException nme) 
		{
			if(logger.isDebugEnabled()) logger.debug("Could not initiate production on node " 
					+ nodeId.getName() + " because it is no longer a member of the cluster", nme);

			//could not find the right node so remove the connection ID and node owner
			//and add it back to the queue
			queueItem.setConnectionId(null);
			queueItem.setConnectionNodeOwner(null);
			ProductionQueue.getInstance().reQueue(queueItem);

			//the send failed, so give back the slot taken above
			activeProducers--;
		}
	}

	/**
	 * Simple method to find a node in the te pool that matches the node name given. If it
	 * does not find a node with that name then it takes a random one.
	 * @param nodeName Name of the owner node from the waiter.
	 * @return NodeId Node that matches the given name or random node if not matched.
	 */
	private NodeId findProductionNode(String nodeName)
	{
		//grab a list of the TE nodes
		List<NodeId> nodes = new ArrayList<NodeId>(ClusterInfo.getInstance().getConnectedNodes(new String[]{"TE"}));

		//holds the matching node, if any
		NodeId foundNode = null;

		//iterate over the nodeIds looking for the owner node
		for (NodeId node : nodes)
		{
			if(node.getName().equals(nodeName))
			{
				foundNode = node;
				break;
			}
		}

		//check to see if the node was null - if it is then random it up
		if(foundNode == null)
		{
			// nextInt needs a positive bound, so the fallback relies on at least one connected TE
			// node.
			int randomInt = new Random().nextInt(nodes.size());
			foundNode = nodes.get(randomInt);
		}

		//grab the node Id and return it
		return foundNode;
	}

	/**
	 * @return the active producers
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(
      value="UG_SYNC_SET_UNSYNC_GET", 
      justification="The getter is only used for stats and we do not want to lock on stat collection")
	public int getActiveProducers() 
	{
		// An unlocked read of an int is never torn, but it may be stale. That is enough for
		// statistics.
		return activeProducers;
	}



	/**
	 * @param activeProducers the active producers to set
	 */
	public synchronized void setActiveProducers(int activeProducers) 
	{
		// Overwrites the count directly, which bypasses the increments and decrements that keep it
		// in step with running jobs.
		this.activeProducers = activeProducers;
	}
}
