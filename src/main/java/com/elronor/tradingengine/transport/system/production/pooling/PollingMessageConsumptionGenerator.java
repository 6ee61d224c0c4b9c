/*
 * Runs one step of a repeating pull-based polling cycle: after a pull message has been sent, it
 * decides whether the cycle may continue and, if so, has a subclass build the next message, then
 * persists and schedules it. The cycle's state travels in the original message's metadata: target
 * exchange point name, sequence id, maximum and executed request counts, and builder class name.
 * The static entry point instantiates the named builder for each message and calls
 * generateNewPollingMessageBasedOn, which runs the shouldBuildNewMessage checks and removes the
 * sequence from ActivePollSequenceTracker when the cycle stops or fails.
 */
package com.elronor.tradingengine.transport.system.production.pooling;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolSenderState;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionScheduler;

import org.apache.log4j.Logger;

public abstract class PollingMessageConsumptionGenerator<T extends ExchangePoint> {

  protected static final Logger logger = Logger.getLogger(PollingMessageConsumptionGenerator.class.getName());;

  /**
   * Set by generateNewPollingMessageBasedOn, and read by every check and accessor, so those only
   * work after that call.
   */
  private Message originalMessage;
  private T pollingExchangePoint;

  /**
   * Returns false at the first failing check, in this order: exchange metadata present, original
   * delivered, throttle off, exchange point found, then complete, enabled and consumed on this
   * node, maximum set, maximum not reached, and the sequence id still active. It also assigns
   * pollingExchangePoint, which buildPackagedMessage depends on.
   */
  protected boolean shouldBuildNewMessage() {
    String pollingSequenceExchange = originalMessage.getMetadata("PollingCycleRequestsExchange");

    if (StringUtil.isNullEmptyOrBlank(pollingSequenceExchange)) {
      logger.warn("PollingCycleRequestsExchange metadata not set on the message. Polling cycle stopped.");
      return false;
    }

    if (!originalMessage.isDelivered()) {
      logger.debug("Original pull message not delivered for exchange point: " + pollingSequenceExchange + ". Polling cycle stopped.");
      return false;
    }

    if (SystemThrottle.getInstance().isSystemMaxed()) {
      logger.warn("System Throttle is engaged. Polling cycle stopped for exchange point: " + pollingSequenceExchange );
      return false;
    }

    pollingExchangePoint = (T) ExchangePointManager.getInstance().getExchangePointByFriendlyName(pollingSequenceExchange);
    if (pollingExchangePoint == null) {
      logger.warn("Exchange point with specified friendly name not found. Polling cycle stopped for: " + pollingSequenceExchange);
      return false;
    }

    if (!pollingExchangePoint.isComplete() ||
        !pollingExchangePoint.isEnabled() ||
        !ConsumptionScheduler.getInstance().getExchangePointIds().contains(pollingExchangePoint.getObjectId())) {
      logger.warn("Exchange point not enabled, incomplete or not running on current node. Pooling cycle stopped for: " + pollingSequenceExchange);
      return false;
    }

    if (getMaxNumberOfPollRequests() == 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("Max requests unset. Polling cycle stopped for exchange point: " + pollingSequenceExchange);
      }
      return false;
    }

    // Stops when the executed count equals the maximum, e.g. maximum 3 with executed 3 stops and
    // executed 2 continues; with the executed default of 1, a maximum of 1 stops at once.
    if (getNumberOfExecutedPollingRequests() == getMaxNumberOfPollRequests()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Max requests reached. Polling cycle stopped for exchange point: " + pollingSequenceExchange);
      }
      return false;
    }

    String currentActiveSequenceId = ActivePollSequenceTracker.getInstance().getSequenceId(originalMessage.getMetadata("PollingCycleRequestsExchange"));
    String currentMessageSequenceId = originalMessage.getMetadata("PollingCycleRequestsId");
    // A null id on the message, or an id replaced by a later activateSequence, means this cycle is
    // no longer the active one.
    if (currentMessageSequenceId == null || !currentMessageSequenceId.equals(currentActiveSequenceId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Not generating a new sequence as a different sequence id: " + currentActiveSequenceId + " is now active, " +
                "for sequence: " + originalMessage.getMetadata("PollingCycleRequestsExchange"));
      }
      return false;
    }

    return true;
  }

  protected T getPollingExchangePoint() {
    return pollingExchangePoint;
  }

  /**
   * Generates a new message for an ongoing polling cycle.
   *
   * @param originalMessage the incoming message that was successfully sent to the partner.
   */
  public void generateNewPollingMessageBasedOn(Message originalMessage) {
    this.originalMessage = originalMessage;

    // Returns before any transaction begins, so a null message leaves the tracker untouched.
    if (originalMessage == null) {
      return;
    }

    boolean shouldCancelSequence = false;
    // Commit runs in the finally block whether or not building or scheduling failed.
    PersistenceUtil.currentEntityManager().getTransaction().begin();
    Message newPullMessage = null;
    try {
      if (shouldBuildNewMessage() ) {
        newPullMessage = buildPackagedMessage();
        PersistenceUtil.currentEntityManager().persist(newPullMessage);
        scheduleMessageHandlerJobFor(newPullMessage);
      } else {
        // A stop without exchange metadata has no sequence to cancel; any other stop, and any
        // exception, cancels it below.
        if (originalMessage.getMetadata("PollingCycleRequestsExchange") != null) {
          shouldCancelSequence = true;
        }
      }
    } catch (Exception e) {
      shouldCancelSequence = true;
      if (newPullMessage != null) {
        newPullMessage.reject("Error generating new pull request:" + e.getMessage());
      }
      logger.error("Could not schedule a new message.", e);
    } finally {
      PersistenceUtil.currentEntityManager().getTransaction().commit();
    }

    if (shouldCancelSequence) {
      if(logger.isDebugEnabled()) {
        logger.debug("Cancelling sequence: " + originalMessage.getMetadata("PollingCycleRequestsExchange") + " with ID: " + originalMessage.getMetadata("PollingCycleRequestsId"));
      }
      // the polling cycle that generated this message ends here; stop tracking it.
      ActivePollSequenceTracker.getInstance().removeSequence(originalMessage.getMetadata("PollingCycleRequestsExchange"),
              originalMessage.getMetadata("PollingCycleRequestsId"));
    }
  }

  private void scheduleMessageHandlerJobFor(Message message) {
    MessageHandlerJob job = new MessageHandlerJob(message);
    // ProtocolSenderState as the next state makes the scheduled job go on to send the new message.
    job.setNextState(new ProtocolSenderState());
    job.schedule();
  }

  protected abstract Message buildPackagedMessage() throws MessageConsumptionBuilderException;

  protected int getMaxNumberOfPollRequests() {
    // Missing maximum reads as 0, which stops the cycle; a non-numeric value throws
    // NumberFormatException, which the caller's catch turns into a cancel.
    if (originalMessage.getMetadata("PollingCycleMaximumRequests") == null) {
      return 0;
    }
    return Integer.parseInt(originalMessage.getMetadata("PollingCycleMaximumRequests"));
  }

  protected int getNumberOfExecutedPollingRequests() {
    if (originalMessage.getMetadata("PollingCycleExecutedRequests") == null) {
      // Missing count reads as 1, counting the original message as the first executed request.
      return 1;
    }
    return Integer.parseInt(originalMessage.getMetadata("PollingCycleExecutedRequests"));
  }

  protected Message getOriginalMessage() {
    return originalMessage;
  }

  /**
   * Loads up the builder class and builds a new message for the polling sequence.
   *
   * @param message the incoming message that was successfully sent to the partner.
   */
  public static void generateNewMessageInPollingCycle(Message message ) {

    if (message == null) {
      return;
    }

    if (StringUtil.isNullEmptyOrBlank(message.getMetadata("PollingCycleRequestsExchange"))) {
      return;
    }

    // Must name a subclass with an accessible no-argument constructor, loaded through this class's
    // class loader; any failure to load or instantiate it ends the sequence in the catch below.
    String builderClassName = message.getMetadata("PollingCycleRequestBuilderClass");
    if (builderClassName == null) {
      logger.warn("No builder class name specified for message: " + message.getCoreId());
      return;
    }

    try {
      Class builderClass = PollingMessageConsumptionGenerator.class.getClassLoader().loadClass(builderClassName);
      PollingMessageConsumptionGenerator builder = (PollingMessageConsumptionGenerator) builderClass.newInstance();
      builder.generateNewPollingMessageBasedOn(message);
    } catch (Exception e) {
      logger.error("Exception encountered trying to build the PollingMessageConsumptionGenerator for: " + builderClassName + ".", e);
      ActivePollSequenceTracker.getInstance().removeSequence(message.getMetadata("PollingCycleRequestsExchange"),
              message.getMetadata("PollingCycleRequestsId"));
    }
  }
}
