package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.Message;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Single-table inheritance keeps these jobs in the same table as other MessageHandlerJob types.
 * The no-argument constructor is there for JPA.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AS4MessageSendHandlerJob extends MessageHandlerJob {

	private static final Logger logger = Logger.getLogger(AS4MessageSendHandlerJob.class.getName());

	/**
	 * Creates a job for the given message.
	 * 
	 * @param message
	 *            message
	 */
	public AS4MessageSendHandlerJob(Message message) {
		super(message);
	}

	public AS4MessageSendHandlerJob() {
	}
	
	/**
	 * Deal with triggered pull failover.
	 * 
	 * @return overridden return value
	 */
	@Override
	public boolean isComplete() {
		// The job counts as complete only if the base job is complete and the message is missing
		// or already waiting for a pull. Otherwise failover handling runs.
		return super.isComplete() && isCompleteTriggeredPull();
	}

	private boolean isCompleteTriggeredPull() {
		Message message = getMessage();
		if (message == null) {
			logger.info("Message not found, the AS4MessageSendHandlerJob will be removed.");
			return true;
		}
		if (message.isWaitForPullMessage()) {
			logger.info("Not failing over message with coreId: " + message.getCoreId() + " as it is already in a waiting state");
			return true;
		}
		logger.info("Triggered pull message with coreId " + message.getCoreId() + " not delivered or in a waiting state");
		return false;
	}

	/**
	 * Deal with triggered pull failover.
	 */
	@Override
	protected void reinitialize() {
		super.reinitialize();
		logger.info("Rejecting and rewinding to waiting state message with coreId: " + getMessage().getCoreId());
		// Assumes the message still exists here. Rejecting it reports that the pull was not
		// delivered.
		getMessage().reject("Triggered pull message not delivered as the node that owned the connection was stopped.");
	}

	/**
	 * AS4 message send handler jobs are not rescheduled; the job is removed instead.
	 */
	@Override
	protected void reschedule() {
		if (logger.isDebugEnabled()) {
			logger.debug("AS4 Message Send Handler Job are not rescheduled. Message processed: " + getMessage().getCoreId() + " Job will be removed.");
		}
		// Instead of a retry, the job is removed.
		remove();
	}

	/**
	 * Returns the entity manager of this job, or the current one if the job has none.
	 * 
	 * @return EntityManager
	 */
	public EntityManager getEntityManager() {
		EntityManager current = PersistenceUtil.getEntityManager(this);
		// Falls back to the thread's current entity manager when this job is not attached to one.
		return (current == null) ? PersistenceUtil.currentEntityManager() : current;
	}

}
