/*
 * Produces one message inside a database transaction and settles its outcome: finished, left held
 * for pickup and requeued, or interrupted with a retry that is scheduled only after commit.
 * preExecute takes a cluster token keyed by the message core id and then loads the message from
 * its proxy, and execute returns that token in its finally block, so preExecute must run before
 * execute. Within execute, produce gets a producer, sends the message, moves it through its
 * states, runs inline post-processors and the post processor, and notifies the response
 * dispatcher. Transport failures there choose between requeue, retry and rejection. After the
 * transaction ends, the post-production action runs, on error the cached connection is removed and
 * closed, the coordinator may be told the job finished, and the producer is handed back to the
 * factory.
 */
package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Timer;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageProxy;
import com.elronor.collaboration.inlineprocessing.InlineProcessingException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.system.messagedispatcher.ResponseDispatcher;
import com.elronor.tradingengine.transport.system.production.producers.PostProcessor;
import com.elronor.tradingengine.transport.system.production.producers.Producer;
import com.elronor.tradingengine.transport.system.resends.ResendManager;
import com.elronor.tradingengine.transport.system.retrymanager.RetryManagerImpl;
import com.elronor.tradingengine.transport.system.retrymanager.RetrySchedulerTask;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drives the actual producing of a message, creates and schedules RetryTasks if needed, and manages
 * the unpersisted part of the state of the message.
 */

public class ProducerTask extends Task implements PostTransactionAction

{
   private static final transient Logger logger = Logger.getLogger(ProducerTask.class.getName());
   
   /**
    * Base of the timer name, one timer per exchange point display name, built in produce.
    */
   private static final String METRIC_NAME = "MessageProduction";
   
   /**
    * Kept instead of the transient message so that preExecute can obtain the message again when
    * the task runs.
    */
   private MessageProxy messageProxy;
   
   /**
    * Key for the token taken in preExecute and returned in execute, and the id used in log lines.
    */
   private String messageCoreId;

   /** Message to be produced */
   protected transient Message message;

   /** Hollow RetrySchedulerTask that will be used to schedule retries */
   protected transient RetrySchedulerTask retrySchedulerTask;

   /** When to run the next retry; used to schedule the retry after commit */
   private transient UnitOfTime nextRetryTime;

   /**
    * Set only in produce, so it stays null when execute never reaches produce; the post phase of
    * execute checks for that before each use.
    */
   private transient Producer producer = null;

   /**
    * Copied from the held-for-pickup flag just before produce; a failed send then leads to requeue
    * instead of a retry.
    */
   private transient boolean requeueOnFailure = false;
   
   /**
    * Optional connection passed to the producer. It is updated from the producer after sending and
    * set to null when an error means the connection must not be passed on.
    */
   private String connectionId;
   
   /**
    * -1 means the task was built without an exchange point OID, and execute then sends no
    * jobFinished.
    */
   private long productionExchangePointOID = -1;
   
   /**
    * Constructs a new ProducerTask instance.
    * @param msg Message
    */
   public ProducerTask(Message msg)
   {
      // A null message is refused at once, because the core id and proxy are both read from it.
      if (msg == null) {
         throw new IllegalArgumentException("ProducerTask cannot be created with null Message");
      }
      if (ProducerTask.logger.isDebugEnabled() && msg.getContent() == null) {
         ProducerTask.logger.debug("ProducerTask created with Message that has null content: " + msg.toString(true));
      }
      this.messageCoreId = msg.getCoreId();
      this.messageProxy = new MessageProxy(msg);
   }
   
   public ProducerTask(Message msg, String connectionId, long productionExchangePointOID) {
      this(msg);
      this.connectionId = connectionId;
      this.productionExchangePointOID = productionExchangePointOID;
   }

   /**
    * Highest possible priority.
    * @return int
    */
   public int getPriority()
   {
      return Integer.MAX_VALUE;
   }

   /** {@inheritDoc} **/
   @Override
   public void preExecute()
   {
      // The token is taken before the message is loaded, so the load and all later work happen
      // while this task holds the token for the core id.
      TokenManager.getInstance().getToken(this.messageCoreId);
      this.message = messageProxy.getMessage();
   }
   
   /**
    * Returns name of the task.
    * @return name of the task.
    */
   public String getName()
   {
      return "ProducerTask";
   }

   /**
    * Executes producer task.
    */
   public void execute()
   {
      // The transaction begun here ends either in the commit below or in the rollback in the catch
      // block.
      PersistenceUtil.currentEntityManager().getTransaction().begin();
      // Read before the try so the catch block and the post phase can still use the OID.
      long messageOID = message.getIdentity().getObjectId();
      boolean errorEncountered = false;
      try {
         BinaryCollaboration bc = message.getBinaryCollaboration();
         // Pre-production inline processors run only for messages that are not final and have a
         // collaboration; the final-state test below is done after them.
         if (!message.isFinalState() && bc!=null) {
            doInlineProcessing(false);
         }
         boolean done;
         // A final-state message counts as an error here, so the post phase still removes and
         // closes its connection.
         if (message.isFinalState()) {
            logger.debug("Not producing message " + message.getCoreId() + " because it is in Final State (" + message.getCurrentStateType() + ").");
            done = true;
            errorEncountered = true;
         }
         else if (bc==null) {
            logger.error("Error producing message " + message.getCoreId() + ". Binary Collaboration is null.");
            rejectMessage(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration);
            done = true;
            errorEncountered = true;
         }
         else {
            // Must be set before produce, which reads it when a transport error occurs.
            requeueOnFailure = MessageHelper.isHeldForPickup(message);
            done = produce();
         }
         // Production info is kept when produce returned false, because the message still waits
         // for a retry or requeue.
         if (done) {
            ProductionInfo.deleteProductionInfo(messageOID);
         }
         PersistenceUtil.currentEntityManager().getTransaction().commit();
         // The requeue is sent only after the commit succeeded, and only for a held-for-pickup
         // message whose send failed.
         if (!done) {
            if (requeueOnFailure) {
               requeueMessage(message);
            }
         }
      } catch (Exception e) {
         // Any exception rolls back all work of this attempt, then a second transaction rejects
         // the message with a send failure.
         errorEncountered = true;
         logger.error("Internal error while producing message " +
               message.getCoreId() + " , rolling back", e);
         EntityManager em = PersistenceUtil.currentEntityManager();
         if( em.getTransaction().isActive()) {
            em.getTransaction().rollback();
         }

         try {
            // Evicting and refreshing reloads the message from the database, so the rejection is
            // applied to the stored state and not to the rolled-back in-memory changes.
            PersistenceUtil.evict(em, message);
            em.getTransaction().begin();
            em.refresh(message);
            rejectMessage(EventType.Messaging_Transport_SendFailure);
            ProductionInfo.deleteProductionInfo(messageOID);
            em.getTransaction().commit();
         } catch (Exception rejectError) {
            logger.error("Error rejecting message with coreId: " + messageCoreId, rejectError);
            if( em.getTransaction().isActive()) {
               em.getTransaction().rollback();
            }
         }
      } finally {
         //This should remain first
         TokenManager.getInstance().returnToken(this.messageCoreId);
      }
      // The post-production action runs outside the transaction and after the token is returned; a
      // TransportException from it is only logged.
      try {
         if (producer != null) {
            producer.executePostProductionAction();
         }
      } catch (TransportException e) {
         logger.error("Error in executing post production action", e);
      } finally {
         if (producer != null) {
            // The producer's connection id replaces the stored one, so the cache lookup and
            // jobFinished below use the latest id.
            connectionId = producer.getConnectionId();
         }
         if (errorEncountered) {
            // On error the connection is taken out of the cache and closed, and the id is cleared
            // so jobFinished receives null.
            Connection usedConnection = ConnectionCache.getInstance().findAndRemove(connectionId);
            if (usedConnection != null) {
               usedConnection.close();
            }
            connectionId = null;
         }
         // Only tasks built with an exchange point OID report to the coordinator;
         // single-production mode is reported as false when there is no producer.
         if (productionExchangePointOID != -1) {
            if ( logger.isDebugEnabled() ) {
               logger.debug("Sending jobFinished for message with coreId:" +this.messageCoreId + " and OID: " + messageOID);
            }
            ProducerCoordinator.getInstance().jobFinished(
                  ClusterInfo.getInstance().getLocalNodeId(),
                  productionExchangePointOID,
                  connectionId,
                  (producer != null && producer.isSingleProductionMode()));
         }
         if (producer != null) {
            // The producer goes back to the factory whether or not production succeeded.
            ProducerFactory.getInstance().returnProducer(producer);
         }
      }
   }
   
   private void requeueMessage(Message message) {
      // Asks the coordinator to requeue by local node, production exchange point OID, receiver
      // party OID and message OID.
      ProducerCoordinator.getInstance().requeueMessage(
            ClusterInfo.getInstance().getLocalNodeId(),
            productionExchangePointOID,
            message.getReceiverParty().getIdentity().getObjectId(),
            message.getIdentity().getObjectId(),
            true
      );
   }

   /**
    * False runs the exchange point's pre-production processors, true its post-processors.
    * Processor failures are logged and swallowed so production continues, and a message without a
    * production exchange point is left as is.
    */
   void doInlineProcessing(boolean isPostProcessing) {
      ExchangePoint ep = message.getProductionExchangePoint();
      if (ep == null) {
         return;
      }
      try {
         InlineProcessorList processorsList;
         if (!isPostProcessing)
            processorsList = ep.getInlineProcessors();
         else
            processorsList = ep.getInlinePostProcessors();
         if (processorsList != null) {
            processorsList.execute(message);
         }
      } catch (InlineProcessingException e) {
         logger.error("Error while executing inline processor(s) on message "
               + message.getCoreId() + " to " + ep, e);
      }
   }

   /**
    * Returns true if production of the message is finished, false if it waits for a retry or requeue.
    * @return boolean
    * @throws IllegalStateTransitionException 
    */
   protected boolean produce() throws IllegalStateTransitionException
   {
      try {
         if (ProducerTask.logger.isDebugEnabled()) {
            ProducerTask.logger.debug("Initiating production of message " + message.getCoreId() + ", ep=" + message.getProductionExchangePoint() + ", content=" + message.getContent());
         }
         // Without a producer the message is rejected and true is returned, so execute treats
         // production as finished.
         this.producer = ProducerFactory.getInstance().getProducer(message);
         if (this.producer == null) {
            ProducerTask.logger.error("Could not get a producer for message " + message.getCoreId());
            this.rejectMessage(EventType.Messaging_Transport_SendFailure, new ExtendedEventContent("Error", "Could not get a producer"));
            return true;
         }
         if (connectionId != null) {
            this.producer.setConnectionId(connectionId);
         }
         // The producing state is set before the send; subsystem producers leave the message in
         // it.
         message.setProducingState();
         // Every synchronous exchange point shares one timer named by the SYNC display type; other
         // exchange points get a timer per string form.
         String producerName = message.getProductionExchangePoint() instanceof SynchronousExchangePoint? 
               ExchangePointType.SYNC.getTypeForDisplay() : message.getProductionExchangePoint().toString();
         Timer.Context context = Metrics.getInstance().timer(Metrics.getName(METRIC_NAME, "timer", producerName)).time();
         Message response;
         try {
            response = producer.produce(message);
         } finally {
            // Stopped in finally so a send that throws is still timed.
            context.stop();
         }
         connectionId = producer.getConnectionId();
         boolean isSubsystem = this.producer.isSubSystemProducer();
         if (isSubsystem) {
            if (ProducerTask.logger.isDebugEnabled()) {
               ProducerTask.logger.debug("Stored ProducingState for message " + message.getCoreId());
            }
         } else {
            message.setProducedState();
            if (ProducerTask.logger.isDebugEnabled()) {
               ProducerTask.logger.debug("Stored ProducedState for message " + message.getCoreId());
            }
         }

         if (message.isRejected()) {
            return true;
         }

         // Read as (packaging state present and receipt requested) or subsystem producer. In that
         // case the message waits for a receipt, so it may get a resend task but is not marked
         // delivered; otherwise it is marked delivered right after post-processing.
         if (message.getCurrentPackagingState()!=null && message.getCurrentPackagingState().isReceiptRequested() || isSubsystem) {
            if (message.getBinaryCollaboration().getBusinessProtocol().getReliableMessaging().isEnableResendTasks()) {
               ResendManager.getInstance().scheduleResend(message, isSubsystem);
            }
            doInlineProcessing(true);
            postProcess();
         } else {
            doInlineProcessing(true);
            postProcess();
            setDeliveredState();
         }

         // Both successful paths notify the response dispatcher with whatever response the
         // producer returned.
         new ResponseDispatcher().notifySent(message, response);
         return true;
      } catch (TransportException e) {
         // Cleared at once so the failed connection id is not kept by this task.
         connectionId = null;
         logger.error("Error producing message " + message.getCoreId() + " ExchangePointId: "
               + getExchangePointId(message) + " URL: " + getUrl(message) + " Name: " + getExchangePointName(message), e);

         // A retryable failure publishes the send event and marks the message interrupted.
         // Held-for-pickup messages then return to held state and return false so execute requeues
         // them, others schedule a retry when allowed, and when no retry is allowed the message is
         // rejected with retries exhausted.
         if (!e.isFatal() && !MessageHelper.shouldSkipRetries(message)) {

            Event.publish(e.getSendEventType(), message, e.buildSendExtendedContent(message));

            message.setInterruptedState(e.toString());
            if (requeueOnFailure) {
               message.setHeldForPickupState();
               return false;
            }
            if (shouldScheduleRetry()) {
               scheduleRetry();
               return false;
            }
            logger.debug("Ignoring retry schedule request. Retries exhausted.");
            rejectMessage(EventType.Messaging_Transport_RetryFailure_RetriesExhausted);
            return true;

         } else {
            logger.debug("Fatal transport exception; will not retry message.", e);
            // Fatal failures reject the message unless it is already rejected or rewound, which
            // avoids a second rejection.
            if (!message.isRejected() && !message.isRewound()) {
               rejectMessage(e.getSendEventType(), e.buildSendExtendedContent(message));
            }
            return true;
         }
      }
   }

   /** Returns the id of the source exchange point of the message's production exchange point. **/
   private String getExchangePointId(Message msg) {
      // Each lookup helper returns a placeholder instead of failing, so building the error log
      // line cannot throw on missing parts.
      if (msg == null) {
         return "<unknown>";
      }
      ExchangePoint msgEp = msg.getProductionExchangePoint();
      if (msgEp == null) {
         return "<unknown>";
      }
      ExchangePoint ep = msgEp.getSourceExchangePoint();
      return (ep == null ? "<unknown>" : ep.getIdAsString());
   }

   /** Returns the URL of the message's production exchange point. **/
   private String getUrl(Message msg) {
      if (msg == null) {
         return "<unknown>";
      }
      ExchangePoint msgEp = msg.getProductionExchangePoint();
      if (msgEp == null) {
         return "<unknown>";
      }
      String url = msgEp.getUrl();
      return (url == null ? "<unknown>" : url);
   }

   /** Returns the friendly name of the message's production exchange point. **/
   private String getExchangePointName(Message msg) {
      if (msg == null) {
         return "<unknown>";
      }
      ExchangePoint msgEp = msg.getProductionExchangePoint();
      if (msgEp == null) {
         return "<unknown>";
      }
      String name = msgEp.getFriendlyName();
      return (name == null ? "<none>" : name);
   }

   /**
    * Sets the appropriate Message State depending on the type of Message.
    * @throws IllegalStateTransitionException 
    */
   private void setDeliveredState() throws IllegalStateTransitionException {
      // A message type of 1 records PayloadDelivered, any other type ResponseDelivered.
      Message.setDeliveredState(
            message.getIdentity(),
            message.getCoreId(),
            (message.getType() == 1
               ? EventType.Messaging_Message_PayloadDelivered
               : EventType.Messaging_Message_ResponseDelivered),
            false
      );
   }

   /**
    * Returns true if a retry should be scheduled for the message.
    * @return boolean
    */
   protected boolean shouldScheduleRetry()
   {
      // A retry needs all of these: not a synchronous receipt, not marked to skip retries, not
      // waiting for a pull message, and a retry count above zero. For example, an exchange point
      // with 0 retries gets false and the message is rejected as exhausted.
      if (isSynchronousReceipt() || MessageHelper.shouldSkipRetries(message) || message.isWaitForPullMessage()) {
         ProducerTask.logger.debug("Not scheduling a retry because this message is a synchronous reply");
         return false;
      } else if (message.getProductionExchangePoint().getRetries() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Returns true if the message is a receipt sent back over an existing connection.
    * @return boolean
    */
   boolean isSynchronousReceipt()
   {
      // A receipt counts as synchronous when it carries ConnectionId metadata.
      return this.message.isReceipt() && this.message.getMetadata("ConnectionId") != null;
   }

   /**
    * Creates and schedules RetryTask based on ProductionExchangePoint Retry info.
    */
   void scheduleRetry()
   {
      getRetrySchedulerTask();

      // The retry time is stored now because the task itself is only scheduled later, in
      // postCommit.
      this.nextRetryTime = this.retrySchedulerTask.getNextRetryTime();

      this.message.setRetryScheduledState();

      this.message.setMetadata("MaxRetries", String.valueOf(this.retrySchedulerTask.getMaxRetries()));
      // Counts are stored one-based for the next attempt; with 2 retries already done,
      // NextRetryNum becomes "3".
      this.message.setMetadata("NextRetryNum", String.valueOf(this.retrySchedulerTask.getNumRetries() + 1));
      this.message.setMetadata("NextRetryTime", String.valueOf(this.retrySchedulerTask.getScheduledTime().getTime()));

      this.retrySchedulerTask.clearMessageInfo();
      // Registering this task makes postCommit schedule the retry only after the transaction
      // commits; postRollback does nothing, so a rolled-back attempt schedules no retry.
      PersistenceUtil.registerTransactionAction(PersistenceUtil.currentEntityManager(),this);
      if (ProducerTask.logger.isDebugEnabled()) {
         ProducerTask.logger.debug("The RetryTask with number " + this.message.getMetadata("NextRetryNum") + " for message " + this.message.getCoreId() + " has been scheduled to run at " + this.retrySchedulerTask.getScheduledTime().toString());
      }
   }

   /**
    * Creates the RetrySchedulerTask for the message.
    */
   protected void getRetrySchedulerTask()
   {

      // Fills the field that scheduleRetry reads right after this call.
      this.retrySchedulerTask = RetryManagerImpl.getInstance().createRetrySchedulerTask(this.message);
   }

   /**
    * Runs the post processor on the message.
    */
   private void postProcess()
   {
      PostProcessor postProcessor = new PostProcessor(this.message);
      postProcessor.execute();
   }

   /**
    * Rejects message with the specified event type and extended event content.
    * @param eventType EventType
    * @param eventContent ExtendedEventContent
    */
   protected void rejectMessage(EventType eventType, ExtendedEventContent eventContent) {
      message.reject(eventType, eventContent);
   }

   protected void rejectMessage(EventType eventType) {
      message.reject(eventType);
   }

   /** {@inheritDoc} */
   @Override
   public void postCommit()
   {
      // Relies on scheduleRetry having set both the task and the time, since it is the only place
      // this action is registered.
      this.retrySchedulerTask.schedule(this.nextRetryTime);
   }

   /** {@inheritDoc} */
   @Override
   public void postRollback()
   { 
   }
}
