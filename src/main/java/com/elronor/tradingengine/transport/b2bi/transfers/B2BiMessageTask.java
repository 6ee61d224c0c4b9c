/*
 * Sends one message to the B2Bi side, either as a reply on a cached synchronous connection or
 * through a new B2BiClient, and tracks the attempt through a persisted B2BiMessageInfo. execute
 * reloads that info and the message, stops if the info is gone or the message is rejected, and
 * asks the transfer queue for permission unless the item was released from it. After a successful
 * send the message moves to Delivered and the info is removed in one transaction. A failure rolls
 * back, raises the retry count and schedules a fresh task built from the info until the configured
 * limit, after which the message is rejected. The sentinel flag is static, so enableSentinel
 * affects every task.
 */
package com.elronor.tradingengine.transport.b2bi.transfers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageProxy;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.QueuedProductionMessageState;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.b2bi.B2BiClient;
import com.elronor.tradingengine.transport.b2bi.B2BiClientFactory;
import com.elronor.tradingengine.transport.b2bi.B2BiClientFactoryException;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.util.GlobalCycleIdGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.task.Task;

import java.io.IOException;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class B2BiMessageTask extends Task {
   private static final Logger logger = Logger.getLogger(B2BiMessageTask.class);

   private MessageProxy messageProxy;
   /**
    * Holds the identity rather than the entity, so the task re-finds the info in whatever entity
    * manager is current when it runs.
    */
   private DataStoreIdentity<B2BiMessageInfo> b2biMessageInfoIdentity;
   /**
    * Failed attempts counted when this task was built; copied back into the info because the
    * info's own count is transient.
    */
   private int retries;
   private boolean releasedFromQueue;
   /**
    * Key for loading the message when messageProxy is null.
    */
   private long messageOID;

   /**
    * Shared by all tasks; while false, generateGlobalCycleId does nothing.
    */
   private static boolean isSentinelEnabled;

   /**
    * 
    * @param messageProxy
    * @param messageOID
    * @param b2biMessageInfoIdentity - this is the instance of
    *          B2BiMessageInfo on which we need to keep track of
    *          in order to track the number of retries that this task has
    *          attempted
    * @param retries
    * @param releasedFromQueue
    */
   public B2BiMessageTask(MessageProxy messageProxy, long messageOID, B2BiMessageInfo b2biMessageInfoIdentity, int retries, boolean releasedFromQueue) {
      this.messageProxy = messageProxy;
      this.messageOID = messageOID;
      this.b2biMessageInfoIdentity = DataStoreIdentity.getDataStoreIdentity(b2biMessageInfoIdentity);
      this.retries = retries;
      this.releasedFromQueue = releasedFromQueue;
   }

   public static void enableSentinel(boolean isSentinelEnabled) {
       B2BiMessageTask.isSentinelEnabled = isSentinelEnabled; 
   }
   
   @Override
   public void execute() {
      if (logger.isDebugEnabled()) logger.debug("Attempting to execute B2BiMessageInfo with B2BiMessageInfo OID=" + this.b2biMessageInfoIdentity.getObjectId());

      EntityManager em = PersistenceUtil.currentEntityManager();

      B2BiMessageInfo messageInfo = b2biMessageInfoIdentity.find(em);

      // Every terminal path below removes the info, so a missing one marks a stale task, which
      // then does nothing.
      if (messageInfo == null) {
         if (logger.isDebugEnabled()) logger.debug("Not executing B2BiMessageTask with B2BiMessageInfo OID=" + this.b2biMessageInfoIdentity.getObjectId() + " because cannot find B2BiMessageInfo");
         return;
      }

      // Uses the held proxy when there is one; tasks built from a reloaded info have none and look
      // the message up by OID.
      Message message = (messageProxy == null ? em.find(Message.class, this.messageOID) : messageProxy.getMessage());

      // A rejected message will not be sent, so its info is removed and the task ends.
      if (message.isRejected()) {
         logger.warn("Not trying to send payload to Integrator. Related message with CoreId: " + message.getCoreId() + " is rejected. Rejection reason: " + message.getRejectedReason());
         messageInfo.remove();
         return;
      }

      // Released items skip this check. When the queue refuses, the info is kept and the message
      // moves to QueuedProduction; one already in that state is left alone, so repeated refusals
      // do not transition it again.
      if (!releasedFromQueue && !IntegratorTransferQueue.getInstance().canSendToIntegrator(messageInfo.getIdentity())) {
         MessageState currentMessageState = message.getCurrentState();
         if (!"QueuedProduction".equals(currentMessageState.getType())) {
            if (logger.isDebugEnabled()) {
               logger.debug("Can not send messageInfo with OID: " + messageInfo.getIdentity().getObjectId() + " to Integrator.  Message will be queued.");
            }
            try {
               em.getTransaction().begin();
               message.transitionState(new QueuedProductionMessageState(), message.getContent());
               em.getTransaction().commit();
            } catch (Exception e) {
               logger.error("Error transitioning message with CoreId " + message.getCoreId() + " to a queued state.", e);
               // A failed transition is logged and rolled back, and the task still returns without
               // sending.
               if (em.getTransaction().isActive()) {
                  em.getTransaction().rollback();
               }
            }
         }
         return;
      }

      // Restores the count this task carries, so the increment on failure starts from the right
      // number.
      messageInfo.setRetries(this.retries);

      B2BiClient b2biClient = null;

      try {
         b2biClient = B2BiClientFactory.getInstance().createB2BiClient();
         // The Delivered transition and the removal of the info commit only if the send returns
         // normally; any exception rolls them back and leads to the retry path.
         em.getTransaction().begin();
         if (isSynchronousReply(message)) {
            sendSynchronousToB2BiConnector(message);
         } else {
            try {
               sendAsynchronousToB2BiConnector(message, b2biClient);
            } catch (B2BiContentLoadingException e) {
               logger.warn("Content could not be loaded. Rejecting message with CoreId: " + e.getMessageCoreId());
               message.reject(e.getMessage());
            }
         }
         if (!message.isRejected()) {         
            if(logger.isDebugEnabled()) {
               logger.debug("Message with CoreId: " + message.getCoreId() + " sent to Integrator. " + "Transitioning to Delivered state.");
            }
            Message.setDeliveredState(message.getIdentity(), message.getCoreId(), EventType.Messaging_Message_PayloadDelivered, false);
         }
         messageInfo.remove(); // don't need to retry the operation
         em.getTransaction().commit();
      } catch (Exception e) {
         logger.error("Error sending message to integrator.", e);   
         if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
         }
         // if we get an exception, we need to schedule the same Task to run again in the future
         messageInfo.incrementRetries();

         // allow the interval between retries to be configurable
         long failedTaskDelay = SystemProperties.getValueAsLong("b2bi.integrator.transfer.retry.interval", Integer.parseInt("60")) * 1000L;
         messageInfo.setTaskDelay(failedTaskDelay);

         // allow the number of retries to be configurable
         int maxRetries = SystemProperties.getValueAsInteger("b2bi.integrator.transfer.retries", Integer.parseInt("3"));

         // With the default limit of 3, the first attempt runs with retries 0; failures raise it
         // to 1, 2 and 3, each rescheduling, and the fourth failure makes it 4, which rejects,
         // giving four attempts in all.
         if (messageInfo.getRetries() <= maxRetries) {
            if (logger.isDebugEnabled()) logger.debug("Retrying in " + failedTaskDelay + ". Retry attempt: " + messageInfo.getRetries());

            // getTask copies the updated retries into a new task, scheduled for now plus the
            // delay.
            Task retryTask = messageInfo.getTask();
            retryTask.schedule(messageInfo.getScheduledTime());
         } else {
            logger.error("Retries exhausted for sending message to integrator: " + message.toString());
            // The earlier transaction was rolled back, so the rejection and the removal get a
            // fresh one.
            em.getTransaction().begin();
            message.reject(EventType.Messaging_Message_MessageRejected, new ExtendedEventContent("RejectedReason", "Could not send message to the B2Bi connector"));

            //if we've run out of retries, we need to remove the B2BiMessageInfo from the data store
            messageInfo.remove();
            em.getTransaction().commit();
         }
      } finally {
         // Runs on every path where a client was created, including synchronous replies;
         // disconnect failures are ignored.
         if (b2biClient != null) {
            try {
               b2biClient.disconnect();
            } catch (UnableToDisconnectException e) {
               // we don't care about this
            }
         }
      }
   }

   /**
    * A non-blank B2BiConnectionId metadata value means the reply goes back on that connection
    * rather than through a B2BiClient.
    */
   protected boolean isSynchronousReply(Message message) {
      return !StringUtil.isNullEmptyOrBlank(message.getMetadata("B2BiConnectionId"));
   }

   private void sendSynchronousToB2BiConnector(Message message) throws TransportException, IOException {
      if (logger.isDebugEnabled()) {
         logger.debug("Send synchronous reply " + message.getCoreId() + " to B2BiClient");
      }
      Connection connection = getConnection(message);
      // Content and metadata are passed to close when the message has content; otherwise the
      // connection is closed with no payload.
      if (message.hasContent()) {
         connection.close(null, message.getContent(), message.getMetadataMap().toMap());
      } else {
         connection.close();
      }
   }

   private Connection getConnection(Message message) throws TransportException {
      String connectionId = message.getMetadata("B2BiConnectionId");

      Connection connection = ConnectionCache.getInstance().find(connectionId);

      // A connection that is no longer cached throws TransportException, which execute treats as a
      // failure to retry.
      if (connection == null) {
         throw new TransportException("Could not send synchronous reply. Socket has been closed: " + connectionId);
      }

      return connection;
   }

   protected void sendAsynchronousToB2BiConnector(Message message, B2BiClient b2biClient) throws B2BiClientFactoryException, UnableToConnectException, UnableToProduceException, UnableToDisconnectException,
         ExchangePointManagerException, IllegalArgumentException, B2BiContentLoadingException {
      boolean contentLoaded = false;
      if (logger.isDebugEnabled()) {
         logger.debug("Send asynchronous reply " + message.getCoreId() + " to B2BiClient");
      }

      // Runs before createB2BiMessage, which copies the metadata map as it stands at that point.
      generateGlobalCycleId(message);
      B2BiMessage b2biMsg = createB2BiMessage(message);

      contentLoaded = (b2biMsg.getData() != null ? true : false);
      // Null data throws B2BiContentLoadingException, which execute turns into a rejection instead
      // of a retry.
      if (contentLoaded) {
         try {
            b2biClient.connect();
            b2biClient.start();
            b2biClient.send(b2biMsg);
            if (logger.isDebugEnabled()) {
               logger.debug("Message with CoreId: " + message.getCoreId() + "sent to B2BiClient successfully");
            }
         } finally {
            // Disconnects even when send throws; the exception still reaches execute's retry path.
            b2biClient.disconnect();
         }
      } else {
         logger.warn("Message with CoreId: " + message.getCoreId() + " not sent to Integrator as content could not be loaded.");
         throw new B2BiContentLoadingException(message.getCoreId());
      }

   }

   private void generateGlobalCycleId(Message message) {
      if (!isSentinelEnabled) {
         return;
      }
      
      if (message == null) {
         return;
      }

      // generate is skipped when the message already has SentinelCycleIdValue metadata, for
      // example on a retry after an earlier attempt.
      if (message.getMetadata("SentinelCycleIdValue") != null) {
         if (logger.isDebugEnabled()) logger.debug("Returning because guid already exists: " + message.getMetadata("SentinelCycleIdValue"));
         return;
      }

      GlobalCycleIdGenerator.getInstance().generate(message, true);
   }

   protected B2BiMessage createB2BiMessage(Message message) {
      if (logger.isDebugEnabled()) {
         logger.debug("Create B2Bi Message");
      }

      B2BiMessage b2biMessage = new B2BiMessage();

      // Content is attached as is; null stays null, which the asynchronous sender treats as not
      // loaded, and is logged as length 0.
      VirtualData content = message.getContent();
      b2biMessage.setData(content);
      long contentLength = (content == null ? 0 : content.length());

      String filename = message.getProductionFilename();
      b2biMessage.setFilename(filename);

      String coreId = message.getCoreId();
      b2biMessage.setCoreId(coreId);

      if (logger.isDebugEnabled()) {
         logger.debug("Message " + message.getCoreId() + " to be produced has: " + "VirtualData.length()=" + contentLength + "; " + " filename=" + filename + "; " + " coreId=" + coreId);
      }

      // Each metadata entry is copied by name and value, and a null map copies nothing; the
      // counter i only numbers the debug lines.
      MetadataMap toMap = message.getMetadataMap();
      if (toMap != null) {
         if (logger.isDebugEnabled()) {
            logger.debug("Message " + message.getCoreId() + " to be produced contains a metadata map with " + toMap.size() + " item(s):");
         }
         int i = 1;
         for (Iterator it = toMap.iterator(); it.hasNext();) {
            Metadata data = (Metadata) it.next();
            String name = data.getName();
            String value = data.getValue();
            if (logger.isDebugEnabled()) {
               logger.debug("" + (i++) + ".  " + name + "=" + '\"' + value + '\"');
            }
            b2biMessage.setMetadata(name, value);
         }
      }
      return b2biMessage;
   }   
}
