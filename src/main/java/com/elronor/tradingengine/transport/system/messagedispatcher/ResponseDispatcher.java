package com.elronor.tradingengine.transport.system.messagedispatcher;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageProxy;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.cluster.failover.FailoverableJobTask;
import com.elronor.tradingengine.messaging.config.RestId;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;

import java.util.Date;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class is responsible for scheduling jobs for response messages that have been
 * sent.  Examples of response messages would be ARE, CEM
 * 
 *
 */
public class ResponseDispatcher {
	
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.messagedispatcher.responsedispatcher");

	/**
	 * This method schedules a job for the response message that is passed in
	 * 
	 * @param request
	 * @param response
	 */
	public void notifySent(Message request, Message response) {

		// A null response is ignored; nothing is linked or scheduled.
		if (response != null) {
			this.dispatch(request, response);
		}
	}

	/**
	 * 
	 * This method performs the following operations:
	 * 1) Links the response message to the request and sets it to the consumed state
	 * 2) Persists the response and schedules a MessageHandlerJob for it after commit
	 * 
	 * @param request
	 * @param response
	 */
	protected void dispatch(Message request, Message response) {

		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling MessageHandling for response message: "
			             + response.getIdentity()
			             + " original message: "
			             + request.getIdentity());
		}

		response.setMetadata("SynchronousResponseRestId",
						     this.buildResponseRestId(request).toString());

		response.setConsumptionExchangePoint(this.getConsumptionExchangePoint(request));

		// Link the request message to the object id of the response message
		request.setMetadata("LinkedUserMessageOID", response.getObjectIdAsString());

		response.setConsumedState();

        EntityManager em = PersistenceUtil.currentEntityManager();

        // The response is persisted in the caller's transaction; its job is only created after
        // that transaction commits.
        em.persist(response);
		this.scheduleMessageHandlerJob(response);
	}

	/**
	 * @param request - A request message that is being sent.  The request message
	 *                  was originally received from some other system and was translated
	 *                  a collaboration Message.
	 * @return ExchangePoint to use for consumption
	 * @noinspection ThrowableResultOfMethodCallIgnored
	 */
    private ExchangePoint getConsumptionExchangePoint(Message request) {
        ExchangePoint consumption = request.getBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();
        DataStoreIdentity<ExchangePoint> dsi = consumption.getSourceExchangePointIdentity();
        try {
            // When a source identity exists, the referenced exchange point replaces the
            // protocol's; if the lookup throws, the error is logged and the protocol's exchange
            // point is kept.
            if (dsi != null) {
                consumption = dsi.find(PersistenceUtil.currentEntityManager());
            }
        }
        catch (Exception e) {
            logger.error("Error retrieving ExchangePoint for DataStoreIdentity " + 
                         (dsi !=null ? dsi.getObjectId().toString() : null));
        }
        return consumption;
    }

	/**
	 * Retrieves a rest id based on the request message protocol/protocol version/transport
	 * 
	 * @param request
	 * @return RestId
	 */
	protected RestId buildResponseRestId(Message request) {
		BusinessProtocol bp = request.getBinaryCollaboration()
				.getBusinessProtocol();
		return new RestId(bp.getType(), bp.getVersion(), request
				.getProductionExchangePoint().getTransportType());
	}

	/**
	 * Registers an action that schedules the MessageHandlerJob once the current transaction commits.
	 *
	 * @param response
	 */
	protected void scheduleMessageHandlerJob(Message response) {
		ResponseMessageJob postDispatchAction;
        postDispatchAction = new ResponseMessageJob(response);
		PersistenceUtil.registerTransactionAction(PersistenceUtil.currentEntityManager(), postDispatchAction);
	}

	private class ResponseMessageJob implements PostTransactionAction {

		private MessageProxy responseProxy;

		
		public ResponseMessageJob(Message response) {
			this.responseProxy = new MessageProxy(response);
		}

		@Override
		public void postCommit() {
			if (logger.isDebugEnabled()) {
				logger.debug("Scheduling MessageHandlerJob");
			}

			EntityManager dm = null;

			try {
				// A new data manager must be  created to perform the transaction
	            dm = PersistenceUtil.createEntityManager();
				// The caller's transaction has already committed, so the job is persisted in a
				// separate manager and transaction.
				dm.getTransaction().begin();

				MessageHandlerJob job = new MessageHandlerJob(this.responseProxy);
				job.setNodeInfo();
				job.setWhenToRun(new Date());
				dm.persist(job);
				dm.getTransaction().commit();

				// Now Start the Processing of the Job after it has been committed
				FailoverableJobTask jobTask = new FailoverableJobTask(job.getIdentity(),
				                                                      job.getWhenToRun(),
				                                                      job.getPreRunData());
				// Scheduled only after the job row is committed, so the task can load it by
				// identity.
				jobTask.schedule();
			} finally {
				// The separate entity manager is always closed, even if persisting or scheduling
				// fails.
				if (dm != null) {
					if (dm.getTransaction().isActive()) {
						dm.getTransaction().rollback();
					}
			        dm.close();
				}
			}
		}

		/**
		 * On rollback no job is created, so a rolled-back response is never processed.
		 */
		@Override
		public void postRollback() {
		}
	}
}
