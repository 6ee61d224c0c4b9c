package com.elronor.tradingengine.transport.system.retrymanager;

import com.elronor.collaboration.Message;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.system.production.ProducerTask;

import org.apache.log4j.Logger;

public class RetryTask extends ProducerTask {

  private static final Logger logger = 
    Logger.getLogger("com.elronor.tradingengine.transport.system.retrymanager.RetryTask");
  
  /**
   * Constructor accepting only a single parameter: the InitialMessage.
   *
   * @param argMsg the InitialMessage to be processed
   */
  public RetryTask(Message argMsg) {
    super(argMsg);
  }

  /**
   * Constructor accepting an InitialMessage, connection id, and OID of the extended bean.
   *
   * @param argMsg the InitialMessage to be processed
   * @param argConnectionId the TransportConnection's corebean id
   * @param productionExchangePointOID the production exchange point corebean id
   */
  public RetryTask(Message argMsg, String argConnectionId, long productionExchangePointOID) {
    super(argMsg, argConnectionId, productionExchangePointOID);
  }
  
  /**
   * Gets name of the task.
   *
   * @return name of the task
   */
  public String getName() {
    return "RetryTask";
  }

  /**
   * Looks up the RetrySchedulerTask corresponding to the Message and if none is found
   * tries to rebuild one.  If there are additional retries, then the run method
   * will try production again, otherwise the message is Rejected.  If the retry task is
   * missing or cancelled, a message that is not in a final state is rejected.
   *
   * @throws IllegalStateTransitionException
   * @return true if successful, otherwise false and a new retry should be scheduled if possible
   */
  protected boolean produce() throws IllegalStateTransitionException {
    
    // This calls the override below, so the lookup goes to RetryManagerImpl by the message
    // identity.
    getRetrySchedulerTask();

    if (retrySchedulerTask == null) {
      // build a new RetrySchedulerTask based on past retrying history
      logger.warn("RetrySchedulerTask is missing for message " 
                      + message.getCoreId()
                      + " that is not in a final state. Trying to rebuild a new RetrySchedulerTask");
      // This calls the parent's lookup instead of the manager's. The result may still be null and
      // is tested again below.
      super.getRetrySchedulerTask();
    }

    if (retrySchedulerTask != null && !retrySchedulerTask.isCancelled()) {     
		
      if (!retrySchedulerTask.shouldReschedule()) {
        logger.warn("RetrySchedulerTask of message "
                        + message.getCoreId()
                        + " does not allow any additional retries."
                        + " The message will be rejected.");
        rejectMessage(EventType.Messaging_Transport_RetryFailure_RetryCancelled);
        // Returning true after rejecting tells the caller the message is done, so no further retry
        // is scheduled.
        return true;
      }
      else {
        if (logger.isDebugEnabled()) {
          // getNumRetries() + 1 is used because the counter is only incremented below, just before
          // the attempt.
          logger.debug("RetryTask run "
              + (retrySchedulerTask.getNumRetries() + 1)
              + " of "
              + retrySchedulerTask.getMaxRetries()
              + " for message "
              + message.getCoreId()
              + " is now running.");
        }
        message.setRetryingState();

        // The attempt is counted before producing, so a failed or throwing attempt still uses up
        // one retry.
        retrySchedulerTask.incrementNumRetries();
        boolean done = super.produce();
        if (done) {
          // A successful attempt ends retrying for this message in the manager.
          RetryManagerImpl.getInstance().setCompleted(message.getIdentity());
          if (logger.isDebugEnabled()) {
            logger.debug("RetryTask for message " + message.getCoreId() + " was successful.");
          }
        }
        return done;
      }
    }
    else {
      // since the retry is already null or canceled, this message will never get rescheduled either
      // due to the cancel or lack of retry schedule task
      if (!message.isFinalState()) {
        logger.warn("RetrySchedulerTask for message "
                        + message.getCoreId()
                        + " was canceled but the message is not in a final state."
                        + " The message will be rejected.");
        rejectMessage(EventType.Messaging_Transport_RetryFailure_RetryCancelled);
      }
    }
    // True here means done, so a missing or cancelled task never leads to another retry.
    return true;
  }

  /**
   * Retries will be resched if the RetrySchedulerTask attached to the message allows it.
   *
   * @return flag indicating if the retry task should be rescheduled
   */
  protected boolean shouldScheduleRetry() {
    // This uses the task found during produce(); it is not looked up again here.
    return retrySchedulerTask.shouldReschedule();
  }

  /**
   * Looks up the instance of the RetrySchedulerTask from the RetryManagerImpl.
   */
  protected void getRetrySchedulerTask() {
    retrySchedulerTask = RetryManagerImpl.getInstance().getRetrySchedulerTask(message.getIdentity());
  }

  /**
   * Marks the message as Rejected, and removes the RetrySchedulerTask from the RetryScheduler.
   *
   * @param argEventId the event type passed to ProducerTask#rejectMessage(EventType)
   * @see ProducerTask#rejectMessage(EventType)
   */
  protected void rejectMessage(EventType argEventId) {
    super.rejectMessage(argEventId);
    // The manager entry is completed after the parent rejects the message, so every rejection path
    // here also ends retrying.
    RetryManagerImpl.getInstance().setCompleted(message.getIdentity());
  }

}
