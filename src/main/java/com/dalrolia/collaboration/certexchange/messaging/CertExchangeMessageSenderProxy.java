/*
 * Wraps a collaboration message as a cluster Message that later becomes a scheduled handler job.
 * Only the core id and the dispatched flag are kept across serialization. The message field is
 * transient, so getMessage looks it up again by core id when it is first needed after
 * deserialization. execute builds the job through createMessageHandlerJob, which a subclass may
 * override, sets the job to start in the action-tree state and schedules it.
 */
package com.dalrolia.collaboration.certexchange.messaging;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.util.UnitOfTime;

import org.apache.log4j.Logger;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
    justification =
        "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CertExchangeMessageSenderProxy extends Message {
  private static final long serialVersionUID = 42L;
  private String messageCoreId;
  private boolean wasDispatched;
  private transient com.elronor.collaboration.Message message;
  private static final Logger logger = Logger.getLogger(CertExchangeMessageSenderProxy.class);

  /** Creates a CertExchangeMessageSenderProxy for the given CertExchange message. */
  CertExchangeMessageSenderProxy(com.elronor.collaboration.Message message, boolean wasDispatched) {
    // Null is rejected here because the core id is read from the message two lines below.
    if (message == null) {
      throw new IllegalArgumentException(
          "Can not construct CertExchangeMessageSenderProxy with null message");
    }
    this.message = message;
    this.messageCoreId = message.getCoreId();
    this.wasDispatched = wasDispatched;
  }

  /** Schedules the message handler job; non-dispatched messages are delayed by 30 seconds. */
  public void execute() {
    if (logger.isDebugEnabled()) {
      logger.debug("Creating and scheduling " + (wasDispatched ? "" : "non-")
          + "dispatched MessageHandlerJob for certificate exchange message with core id "
          + messageCoreId);
    }
    MessageHandlerJob mhj = createMessageHandlerJob();
    mhj.setNextState(new ExecuteActionTreeState());
    // The delay is 0 seconds when wasDispatched is true and 30 seconds when it is false; the next
    // state is set before scheduling so that the job starts in ExecuteActionTreeState.
    mhj.schedule(UnitOfTime.createSeconds(wasDispatched ? 0 : 30));
  }

  protected String getMessageCoreId() {
    return messageCoreId;
  }

  /** Returns the message, reloading it by core id if it was not kept after deserialization. */
  private com.elronor.collaboration.Message getMessage() {
    if (message == null) {
      message = com.elronor.collaboration.Message.getInstanceCoreId(messageCoreId);
    }
    return message;
  }

  protected MessageHandlerJob createMessageHandlerJob() {
    return new MessageHandlerJob(getMessage());
  }
}
