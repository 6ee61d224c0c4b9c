/*
 * A failover job that hands one persisted Message to MessageHandlerJob. Only the message's
 * DataStoreIdentity is serialized, and the MessageProxy is transient, so after deserialization
 * getMessage reloads the message through a fresh EntityManager. isComplete reads the stored
 * message to decide whether there is anything left to fail over. run rejects the message if
 * handling throws.
 */
package com.elronor.webservices.protocols.ebxml;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageProxy;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.FailoverableJob;
import com.elronor.tradingengine.messaging.config.RestId;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.transport.system.production.ProductionInfo;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class EbxmlMessageSendHandlerJob extends FailoverableJob {
  /**
   * The logger uses a fixed category name rather than the class, so log configuration must target
   * that name.
   */
  private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.webservices.ebxml.EbxmlMessageSendHandlerJob");

  private static final long serialVersionUID = 7526471155622776147L;
  private DataStoreIdentity<Message> messageId;
  /**
   * This field is null after deserialization until getMessage reloads it.
   */
  private transient MessageProxy messageProxy;

  public EbxmlMessageSendHandlerJob(Message message) {
    this(new MessageProxy(message));
  }

  public EbxmlMessageSendHandlerJob(MessageProxy messageProxy) {
      messageId = messageProxy.getDataStoreIdentity();
      this.messageProxy = messageProxy;
  }

  @Override
  public boolean isComplete() {
    // Returns true when there is nothing left to fail over. For example, a message that is found,
    // not rejected and still has content yields false. The EntityManager is closed in finally on
    // every path.
    EntityManager entityManager = PersistenceUtil.createEntityManager();
    try {
      Message message = entityManager.find(Message.class, messageId.getObjectId());
      
      // A message that can no longer be found has nothing left to fail over
      if (message == null) {
        logger.warn("Not failing over the processing of message with id " + messageId.getObjectId() + " because the message could not be found");
        return true;
      }
      
      // A previously rejected message is not processed any further
      if (message.isRejected()) {
        logger.info("Not failing over the processing of a message because the " +
                    "message was previously rejected");
        return true;
      }
      // Without backed-up content there is nothing to fail over
      else if (!message.hasContent()) {
        logger.info("Not failing over the processing of a message because the " +
                    "consumed content was not backed up");
        return true;
      }
    } finally {
      entityManager.close();
    }

    return false;
  }
  
  public Message getMessage() {
    if (messageProxy == null) {
      EntityManager entityManager = PersistenceUtil.createEntityManager();
      try {
        messageProxy = new MessageProxy(entityManager.find(Message.class, messageId.getObjectId()));
      } finally {
        entityManager.close();
      }
    }
    return messageProxy.getMessage();
  }

  @Override
  public void run() {
    MessageHandlerJob messageHandlerJob = null;
    // This call is outside the try block, so a failure to load the message propagates instead of
    // rejecting it.
    Message message = getMessage();
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("EbxmlMessageSendHandlerJob Handling message with CurrentMessageId " + message.getCurrentMessageId() + " and CoreId " + message.getCoreId());
      }
      messageHandlerJob = new MessageHandlerJob(message);
      messageHandlerJob.run();
    } catch (Exception e) {
      logger.error("Error in message handler", e);
      // Any exception from handling becomes a rejection that carries the exception's message.
      message.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", e.getMessage()));
    }
  }

  @Override
  public Object copy() {
      // The copy shares the same proxy and identity; the message is not duplicated.
      EbxmlMessageSendHandlerJob clone = new EbxmlMessageSendHandlerJob(messageProxy);
      copyInto(clone);
      return clone;

  }

  protected void copyInto(FailoverableJob job) {
    super.copyInto(job);
    ((EbxmlMessageSendHandlerJob)job).messageId = this.messageId;
    ((EbxmlMessageSendHandlerJob)job).messageProxy = this.messageProxy;
  }

  protected boolean isDuplicateCheckEnabled() {
    return true;
  }

  protected void produce(Message message) {
    ProductionInfo.submit(message);
  }

  protected RestId buildProductionRestId(Message message) {
    return new RestId(message.getBinaryCollaboration().getBusinessProtocol());
  }
}
