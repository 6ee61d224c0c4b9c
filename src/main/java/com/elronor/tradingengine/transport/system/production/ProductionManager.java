package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.tradingengine.transport.system.retrymanager.RetryTask;
import com.elronor.util.TuningParameters;
import com.elronor.util.task.Task;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Decides whether a message or poll request is produced now or left queued for the
 * ProducerCoordinator.
 */
public class ProductionManager {

	/** Class logger */
    private static final Logger logger = Logger.getLogger(ProductionManager.class.getName());

    /** whether or not to use the Coordinator */
	private static final boolean useCoordinator = TuningParameters.getInstance().getBoolean(
			"producerThrottler.useCoordinator", true);

    /** instance variable to allow Singleton */
    private static ProductionManager instance;

    /**
     * Returns the singleton instance of <code>ProductionManager</code>.
     * 
     * @return the singleton instance of the <code>ProductionManager</code>.
     */
    public synchronized static ProductionManager getInstance() {
        // The instance is created lazily under the class lock, so concurrent first calls share one
        // instance.
        if (instance == null) {
            instance = new ProductionManager();
        }
        return instance;
    }

    /**
     * Base component instantiation for the factory.
     */
    private ProductionManager() {
    }
    /**
     * submits the message to the production system, checking the Producer Coordinator to produce the message or not.
     * <p>
     * @param message message for production
     */
	public void submit(Message message) {
		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to schedule production of message " + message.getCoreId());
		}
		// use the current production progress state for the moment
		ExchangePoint prodExchangePoint = MessageHelper.getCurrentProductionExchangePoint(message);
		//we can't get an exchange point, reject and exit
		if (prodExchangePoint == null) {
			// Without a production exchange point the message cannot be sent. It is rejected, and
			// any pending ProductionInfo is deleted so that a failover restart does not bring it
			// back.
			rejectMessage(message);
			//Message may have been queued up for restart but the exchange point no longer exists
			ProductionInfo.deleteProductionInfo(message.getIdentity().getObjectId());			
			return;
		} else if (message.isFinalState()) {
			// A final-state message is not produced. Its ProductionInfo records are deleted so
			// that no restart revives it.
			if (logger.isDebugEnabled()) {
				logger.debug("Not producing message with Core Id: " + message.getCoreId() + " and OID: "
						+ message.getObjectIdAsString() + " is in Final State");
			}
			//remove unwanted ProductionInfo when message is in Final State
			ProductionInfo.deleteProductionInfo(message.getIdentity().getObjectId());			
			return;
		} else {
			// Every path that bypasses the coordinator passes -1 as the exchange point OID.
			// produceQueuedMessage uses this to skip jobFinished, because no coordinator slot was
			// taken.
			if (!hasPackagedMessageBackup(message)) {
				//no backup, no need to check the ProducerCoordinator for state
				if (logger.isDebugEnabled()) { logger.debug("Message does not have a packaged message backup, bypassing production system checks and producing now."); }
				// -1 means no production exchange point OID
				scheduleNow(message, -1L);
			} else {
				//the connection isn't throttled or the "Use Coordinator" tuning parameter turned off/don't use for transport
				if (!useCoordinator || (!prodExchangePoint.shouldUseProducerCoordinator())) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not using the producer coordinator, scheduling message now");
					}
					scheduleNow(message, -1L);
				} else {
					//find out if we are allowed to produce now
					//see if the message has a sequence id + number on it already
					boolean allowProducingMessage = !MessageHelper.hasMessageSequenceNumber(message);
					// A message without a sequence number may go, and so may one carrying a
					// previous sequence number. Otherwise the SequenceCoordinator decides,
					// treating retrying and Resending messages as resends. On approval the message
					// is given a new sequence id and number from this exchange point.
					if (!allowProducingMessage){
						//if message has a previous sequence number, then allow producing
						if (MessageHelper.hasMessagePreviousSequenceNumber(message)) {
							allowProducingMessage = true;
						} else {
							//ask the sequence coordinator if the message is still next in line
							allowProducingMessage = SequenceCoordinator.getInstance().isNextInSequence(MessageHelper.getMessageSequenceId(message),
													MessageHelper.getMessageSequenceNumber(message),
													(message.isRetrying() || "Resending".equals(message.getCurrentStateType())),
													MessageHelper.getMessageSequenceTimeout(message));
							//is next in sequence, assign new sequence Id + Number
							if (allowProducingMessage) {
								if (logger.isDebugEnabled()){ logger.debug("Assigning new sequence id and number for Seq Id: " + MessageHelper.getMessageSequenceId(message) + " Seq Number: " + MessageHelper.getMessageSequenceNumber(message)) ;}
								MessageHelper.assignProductionExchangePointSequence(prodExchangePoint, message);
							}
							if (logger.isDebugEnabled()){ logger.debug("Message: " + message.getJpaId() + " allow producing: " + allowProducingMessage + " Sequence: " + MessageHelper.getMessageSequenceId(message) + " value: " + MessageHelper.getMessageSequenceNumber(message)) ;}
						}
					}
					
					//if next in sequence then check to see if we can produce now
					if (allowProducingMessage && canProduceNow(message, prodExchangePoint)) {
						// Because && short-circuits, the ProducerCoordinator is asked only once
						// sequencing allows the message. The exchange point OID is passed so the
						// slot can be released later.
						scheduleNow(message, prodExchangePoint.getObjectId().longValue());	
					} else {
						// respond that we can't produce yet, added message to queue
						if (logger.isDebugEnabled()) {
							logger.debug("Coordinator responded with a response to not produce message with core id "
									+ message.getCoreId() + " and OID " + message.getIdentity().getObjectId()
									+ ". Setting queued state on message." + " Message current state: "
									+ message.getCurrentState());
						}
						// Refused messages are parked in the Queued or HeldForPickup state in
						// their own transaction. produceQueuedMessage produces them later.
						EntityManager entityManager = PersistenceUtil.currentEntityManager();
						entityManager.getTransaction().begin();
						// if message was held, set the held state instead
						if (MessageHelper.isHeldForPickup(message)) {
							message.setHeldForPickupState();
						} else {
							message.setQueuedProductionState();
						}
						entityManager.getTransaction().commit();
					}
				}
			}
		}
	}
	
	/**
	 * submits a poll production request, checking the Producer Coordinator whether polling may start now.
	 * <p>
	 * @param localPartyOID the local party OID
	 * @param productionExchangePoint the production exchange point
	 * @param maxConcurrentConnections the maximum number of concurrent connections
	 */
	public void submitPollProductionRequest(long localPartyOID, ExchangePoint productionExchangePoint, int maxConcurrentConnections) {
		if (logger.isDebugEnabled()) {
			logger.debug("Attempt to schedule a poll production for exchangepoint=" + productionExchangePoint);
		}
		// A null exchange point schedules nothing.
		if(productionExchangePoint == null) {
			return;
		}
		//check if we are using the coordinator and this connection uses it
		if (useCoordinator && (productionExchangePoint.shouldUseProducerCoordinator())) {
			//can we poll for messages with this connection now
			if (canPollProduceNow(productionExchangePoint, maxConcurrentConnections)) {
				// Polling is scheduled only when the coordinator allows it; a refusal schedules
				// nothing.
				schedulePollProduction(localPartyOID, productionExchangePoint.getObjectId());
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Not using the producer coordinator, scheduling poll production now");
			}
			schedulePollProduction(localPartyOID, productionExchangePoint.getObjectId());
		}
	}
	
	/**
	 * @return true if the message set to produce has a backup, false otherwise
	 */
	private boolean hasPackagedMessageBackup(Message message) {
        // Both a packaged request or receipt state and its backup flag are needed. Without a
        // backup, the coordinator checks are skipped.
        return message.getPackagedRequestOrReceiptState(true) != null &&
        				message.getPackagedRequestOrReceiptState(true).getDoBackup();
	}
	
	/**
	 * rejects the message with a send failure event
	 * @param message
	 * 
	 */
	private void rejectMessage(Message message){
		logger.error("Could not get a production exchange point for message " + message.getCoreId());
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		entityManager.getTransaction().begin();
		message.reject(EventType.Messaging_Transport_SendFailure,
				new ExtendedEventContent("Error", "Could not get a production exchange point"));
		entityManager.getTransaction().commit();
	}
	
	/**
	 * Scheduled the message for production
	 */
	private void scheduleNow(Message message, long productionExchangePointOID) {
		scheduleNow(message, null, productionExchangePointOID);
	}

	/**
	 * Scheduled the message for production over the passed in connectionId.
	 */
	private void scheduleNow(Message message, String connectionId, long productionExchangePointOID) {
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling production of message with CoreID " + message.getCoreId() + " and OID "
					+ message.getIdentity().getObjectId());
		}
		getTask(message, connectionId, productionExchangePointOID).schedule();
	}
	
	/**
	 * Poll produce over this connection
	 *
	 * @param localPartyOID the local party oid
	 * @param productionExchangePointOID the production exchange point's connection to poll messages over
	 */
	private void schedulePollProduction(long localPartyOID, long productionExchangePointOID) {
		//Task to produce messages
		Task task = new PollProducerTask(localPartyOID, productionExchangePointOID);
		task.schedule();
	}

	/**
	 * @param message
	 * @return a ProducerTask object if the message is being produced for the first time
	 *         or RetryTask if it's a retrying message
	 */
	private Task getTask(Message message, String connectionId, long productionExchangePointOID) {
		// The task type follows the message state at scheduling time: retrying messages get a
		// RetryTask.
		return message.isRetrying() ? new RetryTask(message, connectionId, productionExchangePointOID)
				:
				new ProducerTask(message, connectionId, productionExchangePointOID);
	}
	
	/**
	 * @param message
	 * @param prodExchangePoint
	 * @return true if the message can be produced with the ProducerCoordinator
	 */
	private boolean canProduceNow(Message message, ExchangePoint prodExchangePoint) {
		// This passes the local node, connection, receiver party, message, limits, hold state and
		// sequence data. Retrying or Resending messages are flagged as resends, the same way as in
		// submit.
		return ProducerCoordinator.getInstance().canProduceNow(ClusterInfo.getInstance().getLocalNodeId(), prodExchangePoint.getObjectId(),
				message.getReceiverParty().getIdentity().getObjectId(),
				message.getIdentity().getObjectId(),
				prodExchangePoint.getMaxConcurrentConnections(),
				prodExchangePoint
				.shouldTrackMaxConcurrent(), prodExchangePoint
				.isScheduledOn(),
				MessageHelper.isHeldForPickup(message),
				MessageHelper.getMessageSequenceId(message),
				MessageHelper.getMessageSequenceNumber(message),
				(message.isRetrying() || "Resending".equals(message.getCurrentStateType())),
				MessageHelper.getMessageSequenceTimeout(message));
	}
	
	/**
	 * @param prodExchangePoint
	 * @param maxConcurrentConnections
	 * @return true if polling can be started now with the ProducerCoordinator
	 */
	private boolean canPollProduceNow(ExchangePoint prodExchangePoint, int maxConcurrentConnections) {
		return ProducerCoordinator.getInstance().canInitiatePollingProducerNow(prodExchangePoint.getObjectId(),
				maxConcurrentConnections);
	}
		
	/**
	 * Executes send over specified <tt>connectionId</tt>
	 */
	public void produceQueuedMessage(long messageId, String connectionId, long productionExchangePointOID) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		Message message = entityManager.find(Message.class, messageId);
		if (message == null) {
			logger.error("Can not find message with ID " + messageId + " to produce.  Aborting production");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Received notification from producer coordinator to produce message with id "
					+ message.getCoreId() + " and OID " + message.getIdentity().getObjectId() + " over connectionId "
					+ connectionId);
		}
		// lock and load the message before producing it
		message = MessageLockManager.getInstance().lockAndLoadMessage(DataStoreIdentity.getDataStoreIdentity(message),
				message.getCoreId(), true, false);
		// The token for the core id is returned in finally, whether the message is scheduled or
		// aborted.
		try {
			// the message may have changed state in the meantime, hence check it again
			if (message.isFinalState()) {
				// The state is checked again after locking, because the message may have reached a
				// final state while it was queued. In that case its coordinator slot is released,
				// unless -1 shows that none was taken.
				logger.warn("Message with coreId " + message.getCoreId()
						+ " is in final state, aborting message production");
				//if this message was in the producer coordinator, remove the connection from the set
				if (productionExchangePointOID != -1L) {
					ProducerCoordinator.getInstance().jobFinished(ClusterInfo.getInstance().getLocalNodeId(),
							productionExchangePointOID, null);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Scheduling new task for message with coreId: " + message.getCoreId() + " and OID: "
							+ messageId);
				}
				scheduleNow(message, connectionId, productionExchangePointOID);
			}
		} finally {
			TokenManager.getInstance().returnToken(message.getCoreId());
		}
	}
	
}
