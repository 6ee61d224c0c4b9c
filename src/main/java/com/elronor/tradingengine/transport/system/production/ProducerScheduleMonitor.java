package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListener;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.IsFailoverCoordinatorActive;
import com.elronor.tradingengine.transport.system.exchangepointscheduler.ExchangePointScheduleNotification;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Monitor to track schedule state for production message re-queuing.
 */
public class ProducerScheduleMonitor implements ExchangePointListener, ExchangePointScheduleNotification
{
	private static final Logger logger = Logger.getLogger(ProducerScheduleMonitor.class);

	/**
	 * Flag telling all scheduler threads if they should continue running or not.
	 */
	public volatile boolean interruptSchedulerThreads = true;

	/**
	 * Threads used to restart queued message processing
	 */
	private LinkedList<ScheduleQueuedProductionMessages> restartQueuedWorkThreads = 
			new LinkedList<ScheduleQueuedProductionMessages>();

	/**
	 * Track the nodes we think have the failover coordinator enabled
	 */
	private Set<NodeId> trackedFailoverNodes = new HashSet<NodeId>();

	/**
	 * Getter for the internal interrupt scheduler flag.
	 * @return	True if schedulers should be interrupted. False otherwise.
	 */
	public boolean interruptSchedulerThreads()
	{
		// Keep this getter unsynchronized. Schedule threads call it while
		// setInterruptSchedulerThreads joins them under this monitor's lock. If it waited for that
		// lock, join would never return.
		return interruptSchedulerThreads;
	}

	/**
	 * Setter for the internal interrupt scheduler flag. If set to true 
	 * we will iterate through the set of active schedule threads and 
	 * join on them to ensure they are completed. Else we will restart
	 * the queued work managers for all active exchange points.
	 * @param interruptSchedulerThreadsPar	New value of the interrupt flag.
	 */
	private void setInterruptSchedulerThreads(boolean interruptSchedulerThreadsPar)
	{
		this.interruptSchedulerThreads = interruptSchedulerThreadsPar;

		if(interruptSchedulerThreads)
		{
			logger.info("Stopping running queued production threads: " + restartQueuedWorkThreads.size());
			Iterator<ScheduleQueuedProductionMessages> restartQueuedWorkThreadsIterator = 
					restartQueuedWorkThreads.iterator();

			while(restartQueuedWorkThreadsIterator.hasNext())
			{
				try
				{
					ScheduleQueuedProductionMessages queuedMessageThread = restartQueuedWorkThreadsIterator.next();
					// Waits for the thread's loop to see the flag and finish the item it is on.
					// This call runs under the monitor lock, so no new thread can be added
					// meanwhile.
					queuedMessageThread.join();

					// Only threads whose join returned are dropped. After an InterruptedException
					// the iterator has already moved past that thread, so it stays in the list
					// until the next interrupt pass.
					restartQueuedWorkThreadsIterator.remove();
				}
				catch(InterruptedException ie)
				{
					Thread.currentThread().interrupt();
				}
			}

			logger.info("Finished stopping running queued production threads.");
		}
		else
		{
			//only restart the orchestration if there are started nodes (if there are nodes)
			logger.info("Cleared interrupt state for queued production threads");

			// Resuming needs at least one started TE node. With none, queued work stays queued
			// even though the flag is now clear.
			if(!ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"}).isEmpty())
			{
				logger.info("Starting processing queued exchange point threads");
				processQueuedExchangePoints();
			}
			else
			{
				logger.info("No started TE nodes. Not resuming Queued exchange points");
			}
		}
	}

	/**
	 * Refreshes our internal view of the cluster and then determines
	 * if we should be running the schedule threads
	 */
	public synchronized void rebuildState()
	{
		if(logger.isDebugEnabled()) logger.debug("Refreshing info on the active Failover Coordinators");

		//clear out the nodes and set the interrupt flag
		setInterruptSchedulerThreads(true);
		// The flag is set and old threads joined before the set is rebuilt. Queued work stays
		// stopped while the cluster is queried.
		trackedFailoverNodes.clear();

		//now enumerate the nodes and see if any of them are running with the failover coordinator turned on
		Set<NodeId> connectedTENodes = ClusterInfo.getInstance().getConnectedNodes(new String[]{"TE"});

		if(logger.isDebugEnabled()) logger.debug("Connected nodes to check for the Failover Coordinator status: " 
				+ connectedTENodes);

		for(NodeId teNode : connectedTENodes)
		{
			// A node that cannot be asked counts as not running the coordinator. It therefore does
			// not block resuming.
			boolean isFailoverCoordinatorStarted = false;

			try
			{
				if(logger.isDebugEnabled()) logger.debug("Checking if the FailoverCoordinator is started on node: " 
						+ teNode);

				isFailoverCoordinatorStarted = (Boolean)Messenger.getInstance()
						.sendWithResponse(new IsFailoverCoordinatorActive(), teNode);	
			}
			catch (InterruptedException | NotAMemberException ixe) 
			{
				logger.warn("Could not check the status of the Failover Coordinator on node: " 
						+ teNode);
			}

			logger.info("Failover Coordinator state active: " + isFailoverCoordinatorStarted + " on node: " + teNode);

			if(isFailoverCoordinatorStarted)
			{
				trackedFailoverNodes.add(teNode);
			}
		}

		// Queued work resumes only when no connected TE node reported an active coordinator.
		if(trackedFailoverNodes.isEmpty())
		{
			setInterruptSchedulerThreads(false);
		}

		if(logger.isDebugEnabled()) logger.debug("Done refreshing info on the active Failover Coordinators");
	}

	/**
	 * Method invoked when a new failover coordinator has started. We should not 
	 * resume queued work.
	 * @param nodeId	New failover coordinator node.
	 */
	public synchronized void failoverCoordinatorStartedOn(NodeId nodeId)
	{
		logger.info("Failover Coordinator started on node: " + nodeId);

		trackedFailoverNodes.add(nodeId);

		logger.info("Stopping queued work. Failover coordinator now running on: " + trackedFailoverNodes);

		// Every start sets the flag and joins the running threads, even if this node was already
		// tracked.
		setInterruptSchedulerThreads(true);
	}

	/**
	 * Method invoked when a new failover coordinator has finished. If it is 
	 * the last one we should resume queued work.
	 * @param nodeId	Finished failover coordinator node.
	 */
	public synchronized void failoverCoordinatorFinishedOn(NodeId nodeId)
	{
		logger.info("Failover Coordinator finished on node: " + nodeId);

		trackedFailoverNodes.remove(nodeId);

		logger.info("Failover coordinator now running on: " + trackedFailoverNodes);

		// Removing an untracked node changes nothing. While other coordinators remain, the flag is
		// set again and threads are joined.
		setInterruptSchedulerThreads(!trackedFailoverNodes.isEmpty());
	}

	/**
	 * Called when EPs have been saved in a persistence context
	 */
	@Override
	public void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds)
	{
		// A save may have turned scheduling on, so queued work for each saved exchange point is
		// retried. It is still subject to the interrupt flag.
		for (DataStoreIdentity exchangePointId : exchangePointIds)
		{
			processQueuedExchangePoint(exchangePointId.getObjectId());
		}
	}


	/**
	 * Called when EPs have been removed in a persistence context
	 */
	@Override
	public void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> removedExIds)
	{
		for (DataStoreIdentity exchangePointId : removedExIds)
		{
			clearQueuedExchangePoints(exchangePointId.getObjectId());
		}
	}

	private void clearQueuedExchangePoints(long exchangePointOID)
	{
		boolean keepRunning = true;
		EntityManager dm = PersistenceUtil.currentEntityManager();

		// Drains every queued item for the exchange point until the queue returns null for it.
		// Each found message is rejected in its own transaction.
		while(keepRunning)
		{
			ProductionQueuedItem queueItem = ProductionQueue.getInstance()
					.getNextQueuedItemByExchangePoint(exchangePointOID);

			if (queueItem == null)
			{
				keepRunning = false;
			}
			else
			{
				Message message = dm.find(Message.class, queueItem.getMessageOID());

				// If the message no longer exists, no reject is attempted for that item.
				if (message != null)
				{
					try
					{
						logger.error("Rejected Message " + message.getCoreId() + " because the production exchangepoint has been deleted");
						dm.getTransaction().begin();
						message.reject(EventType.Messaging_Transport_SendFailure, new ExtendedEventContent("Error", "Production Exchangepoint has been deleted"));
						dm.getTransaction().commit();
					}
					catch(RuntimeException mpe)
					{
						logger.error("Error rejecting Scheduled production Message: " + message.getCoreId());
						// On a failed reject the message is evicted and any open transaction
						// rolled back. The loop then goes on with the next item.
						PersistenceUtil.evict(dm, message);

						if (dm.getTransaction().isActive())
						{
							dm.getTransaction().rollback();
						}
					}
				}
			}
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void notifyScheduleTime(DataStoreIdentity exchangePointId)
	{
		processQueuedExchangePoint(exchangePointId.getObjectId());
	}

	/**
	 * Method called after the interrupt flag is cleared to instruct this monitor 
	 * to start looking for running exchange points and check for the interrupt flag.
	 */
	private void processQueuedExchangePoints()
	{
		//check for a list of queued exchange points
		List<Long> queuedExchangePoints = ProductionQueue.getInstance()
				.getQueueExchangePoints();

		if(logger.isDebugEnabled()) logger.debug("Processing Queued ExchangePoints found: " 
				+ queuedExchangePoints.size());

		for(Long exchangePointOID : queuedExchangePoints)
		{
			processQueuedExchangePoint(exchangePointOID);				
		}
	}

	private synchronized void processQueuedExchangePoint(long exchangePointOID)
	{
		if(logger.isDebugEnabled()) logger.debug("Processing Queued ExchangePoint with OID " + exchangePointOID);

		//check the interrupt flag
		if(interruptSchedulerThreads)
		{
			if(logger.isDebugEnabled()) logger.debug("Not processing queued exchange point with OID: " 
					+ exchangePointOID + " as interrupt flag is set");

			return;
		}

		//find the EP and check its max job count
		ExchangePoint ep = PersistenceUtil.currentEntityManager().find(ExchangePoint.class, exchangePointOID);
		if(ep == null)
		{
			// The exchange point no longer exists, so its queued messages are rejected instead of
			// scheduled.
			clearQueuedExchangePoints(exchangePointOID);
		}
		else
		{
			// Consumption Mailboxes should not have scheduling
			if(ep.getConsumptionProps() != null)
			{
				// Items queued for a consumption exchange point are left in the queue untouched.
				return;
			}
			

			//if we have a valid exchange point and it is schedulable
			if(ep.isScheduledOn() && !interruptSchedulerThreads)
			{
				if(logger.isDebugEnabled()) logger.debug("Scheduling thread for Queued ExchangePoint with OID " + exchangePointOID);

				//start up the scheduler thread
				ScheduleQueuedProductionMessages thread = new ScheduleQueuedProductionMessages(
						exchangePointOID, ep.getMaxConcurrentConnections(), ep.shouldTrackMaxConcurrent(), this);

				//start the queued message production 
				thread.start();

				//drop finished threads, then add the thread to the restartQueuedWorkThreads
				Iterator<ScheduleQueuedProductionMessages> finishedIterator = restartQueuedWorkThreads.iterator();
				while(finishedIterator.hasNext())
				{
					if(!finishedIterator.next().isAlive())
					{
						finishedIterator.remove();
					}
				}
				restartQueuedWorkThreads.add(thread);
			}
			
			if(logger.isDebugEnabled()) logger.debug("Finished starting Queued ExchangePoint with OID " + exchangePointOID);
		}
	}

	/**
	 * Simple runnable class to schedule starting queued messages
	 */
	private static class ScheduleQueuedProductionMessages extends EventedThread
	{
		private long exchangePointOID;
		private int maxConcurrentConnections;
		private boolean useMaxConcurrent;
		private ProducerScheduleMonitor monitor;

		private ScheduleQueuedProductionMessages(long exchangePointOID, int maxConcurrentConnections, 
				boolean useMaxConcurrent, ProducerScheduleMonitor monitor)
		{
			super();
			this.exchangePointOID = exchangePointOID;
			this.maxConcurrentConnections = maxConcurrentConnections;
			this.useMaxConcurrent = useMaxConcurrent;
			this.monitor = monitor;
			setName("ScheduleQueuedProductionMessages-" + exchangePointOID);
		}

		/**
		 * Runs the scheduling loop of this thread
		 */
		protected void primRun()
		{
			boolean keepRunning = true;

			if(logger.isDebugEnabled()) logger.debug("Starting ExchangePoint scheduler thread" );

			//loop calling the Coordinator canProduceQueuedMessageNow() method
			while(keepRunning && !monitor.interruptSchedulerThreads())
			{
				ProductionQueuedItem queueItem = 
						ProductionQueue.getInstance().getNextQueuedItemByExchangePoint(exchangePointOID);

				if(queueItem == null)
				{
					keepRunning = false;				
				}
				else
				{
					keepRunning = ProducerCoordinator.getInstance().canProduceQueuedMessageNow(
							queueItem, maxConcurrentConnections, useMaxConcurrent);

					//if we get back a false put the queue item back in the queue and stop
					if(!keepRunning)
					{
						// A refused item goes back into the queue so a later schedule or restart
						// can retry it.
						ProductionQueue.getInstance().reQueue(queueItem);
					}
				}
			}
			
			if(logger.isDebugEnabled()) logger.debug("ExchangePoint scheduler thread stopping for: " + exchangePointOID
					+ ". Interrupt state: " + monitor.interruptSchedulerThreads());
		}
	}
}
