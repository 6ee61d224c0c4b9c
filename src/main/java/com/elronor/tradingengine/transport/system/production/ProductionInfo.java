package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.MessageProxy;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.RestartInfo;
import com.elronor.tradingengine.transport.system.production.clusterBusMessages.IsMessageQueued;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.tradingengine.transport.system.retrymanager.RetryManagerImpl;
import com.elronor.tradingengine.transport.system.retrymanager.RetrySchedulerTask;
import com.elronor.util.task.Task;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Query;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * Persisted record of a message whose production has to be restarted. When
 * restarted, the message is reloaded and its production is scheduled again.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "ProductionInfo")
@PrimaryKeyJoinColumn(name = "OID")
public class ProductionInfo extends RestartInfo {

	/** Class logger */
	private static final Logger logger = Logger.getLogger(ProductionInfo.class.getName());

	/** JPA name attribute for named queries */
    public static final String MESSAGEID_ATTRIB = "messageId";

    /** The transport system task constructed from the message CoreId and a proxy of the message.
     *  Task is constructed depending on the state of the message. Retrying messages get
     *  a RetrySchedulerTask, all others a ProductionManagerSubmitTask.
     *  */
    private transient Task task;
    
    /** The scheduled time of the task we create to restart the production. 
     *  Transient so it is never persisted in the database.
     *  */
    private transient Date scheduledTime;
    
    /** Transient state of whether or not the retry associated with this message is cancelled
     *  or not. If the retry is not cancelled then we schedule it, else we do nothing.
     */
    private transient boolean isCanceled;
    
    /** The object id of the message that needs its production executed */
    @Column(name = "MessageOID")
    private long messageOID;

    /**
     * Constructor for ProductionInfo object.
     * 
     * @param message The message that needs processing.
     */
    public ProductionInfo(Message message) {
    	// A new record always starts with a ProductionManagerSubmitTask due now. restart() may
    	// replace it with a retry task.
    	isCanceled = false;
    	messageOID = message.getIdentity().getObjectId();
        task = new ProductionManagerSubmitTask(message.getCoreId(), new MessageProxy(message));
        scheduledTime = new Date();        	       		
    }

    /**
     * JPA uses this no-arg constructor to load the entity. The transient task, time and flag stay
     * unset until restart() fills them.
     */
    public ProductionInfo() {
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Task getTask() {
		return task;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Date getScheduledTime() {
		return scheduledTime;
	}
	
	@Override
	public String getNodeType() {
		return "TE";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restart() {
		// reload to make sure the message hasn't changed
		logger.debug("Reloading message with OID = " + messageOID);
		// The message is reloaded by OID because it may have changed since this record was stored.
		// If it is missing, the record is removed and nothing is scheduled.
		Message message = getEntityManager().find(Message.class, messageOID);
		if (message == null) {
			logger.warn("Could not fail over production of message with OID = " + messageOID
                    + " because the message could not be found");
            remove();
			return;
		}
		String coreId = message.getCoreId();
		// lock and load the message, making sure no other threads are tinkering with it
		message = MessageLockManager.getInstance().lockAndLoadMessage(message.getIdentity(), coreId, true, true);
		
		//Check if the message is being replied synchronously.
		if (message.isReceipt()
				&& (!StringUtil.isNullEmptyOrBlank(message.getMetadata("ConnectionId")))) {
				// A receipt with a non-blank ConnectionId was to be replied over a synchronous
				// connection, and that connection is gone. The receipt is rejected and the record
				// removed in the same transaction.
				String msg = "Not failing over the production of a receipt with core id " + coreId
						+ " because the synchronous connection has been lost";
				logger.info(msg);
				getEntityManager().getTransaction().begin();
				message.reject(msg);
				remove();
				// done with this RestartInfo
				getEntityManager().getTransaction().commit();
				return;
		}
		if (message.isRejected()) {
			logger.warn("Not producing message " + coreId + " because it has been rejected");
			remove();
			return;
		}

		// Let the sequence coordinator handle a sequenced message first, then
		// check if the message is queued in the coordinator and if so, return
		String sequenceId = MessageHelper.getMessageSequenceId(message);
		if (!StringUtil.isNullEmptyOrBlank(sequenceId)) {
			long sequenceNumber = MessageHelper.getMessageSequenceNumber(message);
			// A sequenced message goes to the sequence coordinator first. If the coordinator
			// reports it released, production is left to the coordinator and no task is scheduled
			// here.
			boolean released = SequenceCoordinator.getInstance().failoverSequencedMessage(sequenceId, sequenceNumber);
			if (released) {
				if (logger.isDebugEnabled()) {
					logger.debug("Message with OID: " + messageOID + " and coreId: " + coreId
							+ " is released by sequence coordinator.");
				}
				return;
			}
		}

		// A message still queued in the coordinator will be produced when its turn comes, so
		// scheduling it here as well would produce it twice.
		if (isMessageQueued(message.getIdentity().getObjectId())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Message with OID: " + messageOID + " and coreId: " + coreId
						+ " is queued. Aborting production.");
			}
			return;
		}

		MessageState state;
		if (message.isRetrying()) {
			state = message.getState("Packaged");
			// A retry can resume only if there is no Packaged state or that state allows it.
			// Otherwise there is no backed-up content to resend, so the message is rejected and
			// the record removed in one transaction.
			if ((state == null) || (((PackagedMessageState) state).canExecuteRetry())) {
				// The retry task already registered for this message is reused if there is one.
				// Its cancelled flag and scheduled time are taken over, so the restart fires when
				// the retry was due rather than at once.
				task = RetryManagerImpl.getInstance().getRetrySchedulerTask(message.getIdentity());
				if (task == null) {
					task = RetryManagerImpl.getInstance().createRetrySchedulerTask(message);
				}
				isCanceled = ((RetrySchedulerTask) task).isCancelled();
				scheduledTime = ((RetrySchedulerTask) task).getScheduledTime();
			} else {
				String msg = "Not failing over the production of a message with core id " + coreId
						+ " because the content was not backed up in Message handler";
				logger.info(msg);
				getEntityManager().getTransaction().begin();
				message.reject(msg);
				remove();
				// done with this RestartInfo
				getEntityManager().getTransaction().commit();
				return;
			}
		} else {
			// creating a ProductionManagerSubmit task, it will go through the ProductionManager again
			if (logger.isDebugEnabled()) {
				logger.debug("Creating ProductionManagerSubmitTask on message with id " + messageOID + " and CoreId " + coreId);
			}
			task = new ProductionManagerSubmitTask(coreId, new MessageProxy(message));
			scheduledTime = new Date();
		}
		
	    if (logger.isDebugEnabled()) {
	    	logger.debug("Setting IS_RESTART metadata on message with id " + messageOID + " and CoreId " + coreId);
	    }

		// A cancelled retry schedules nothing. Otherwise IsRestart is set, and this record is
		// stored and scheduled, within one transaction.
		if (!isCanceled) {
			// persist this restart info and queue a scheduled task to execute it
			getEntityManager().getTransaction().begin();
			message.setMetadata("IsRestart", String.valueOf(Boolean.TRUE));
			storeAndScheduleTask();
			getEntityManager().getTransaction().commit();
		}
	}

	/**
	 * Queues up a message for production failover. The scheduled task is
	 * associated with a message proxy, so we won't keep the actual message in
	 * memory, we just reload it when it comes time to run
	 * 
	 * @param message The message that needs to have production restarted.
	 */
	public static void submit(Message message) {
		// The task is due immediately and holds the message only through a MessageProxy.
		ProductionInfo productionInfo = new ProductionInfo(message);			
		productionInfo.storeAndScheduleTask();
	}

	/**
	 * Asks the oldest node in the cluster whether the message is
	 * queued in the producer coordinator. The reply determines whether to
	 * return or produce.
	 * 
	 * @param messageOID The object Id of the message being replayed
	 * @return true if the message was queued in the coordinator and if the reply is received.
	 *         false otherwise.
	 */
	private boolean isMessageQueued(long messageOID) {
		IsMessageQueued isQueuedMessage = new IsMessageQueued(messageOID, ClusterInfo.getInstance().getLocalNodeId()
				.getName());
		// The query goes to the oldest node among types "CN", "TE" and "TX".
		NodeId destination = ClusterInfo.getInstance().getOldest(new String[] {"CN", "TE", "TX"});
		Boolean isQueued = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Sending a " + "IsMessageQueued message to the ProducerCoordinator");
			}
			isQueued = (Boolean) Messenger.getInstance().sendWithResponse(isQueuedMessage, destination);
		} catch (NotAMemberException e) {
			// If the chosen node is not a cluster member, the oldest node is looked up again and
			// the query is resent to it.
			return isMessageQueued(messageOID); // Retry sending the
												// message to the
												// oldest node in the
												// cluster
		} catch (InterruptedException e) {
			// An interrupted wait counts as not queued, so restart() goes on to schedule
			// production itself.
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("IsMessageQueued message returned " + isQueued);
		}
		return Boolean.TRUE.equals(isQueued);
	}
	
	/**
	 * static lookup on <code>getProductionInfoForMessageOID</code> named query to
	 * remove any ProductionInfos for the passed in <code>messageOID</code>
	 * 
	 * @param messageOID used to query
	 */
	public static void deleteProductionInfo(long messageOID) {
		// A failure is logged and its transaction rolled back, so callers carry on. Inside a caller's
		// transaction that rollback marks the caller's transaction rollback-only.
		EntityManager entityManager = null;
		try {
			entityManager = PersistenceUtil.currentEntityManager();
			entityManager.getTransaction().begin();
			Query query = entityManager.createNamedQuery("getProductionInfoForMessageOID");
			query.setParameter("messageOID", messageOID);
			PersistenceUtil.removeAll(entityManager, query.getResultList());
			entityManager.getTransaction().commit();
		} catch (Exception e) {
			if (entityManager != null && entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			logger.warn("Error removing ProductionInfo for message with OID:" + messageOID, e);
		}
	}
}
