package com.elronor.tradingengine.transport.system.retrymanager;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageProxy;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.production.ProductionInfo;
import com.elronor.tradingengine.transport.system.production.ProductionManager;
import com.elronor.util.TuningParameters;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import java.util.Date;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * RetrySchedulerTask schedules the retry of a message.
 */
public class RetrySchedulerTask extends Task {
    private static final Logger logger = Logger.getLogger(RetrySchedulerTask.class);
    /**
     * Minutes between successive retries. The retryIntervalMinutes tuning parameter overrides
     * them.
     */
    private static final String DEFAULT_RETRY_INTERVALS = "5,10,15,30,60";
    private static final long retryIntervals[];

    private MessageProxy messageProxy;
    private transient Message message;

    /**
     * Starts at the first configured interval until nextRetryInterval picks one by retry count.
     */
    private long retryInterval = retryIntervals[0];
    private int maxRetries;
    private int numRetries;
    private Date scheduledTime;
    private Date originallyScheduledTime;
    private boolean cancel;
    private String coreId;

    static {
        // Initialize retry intervals
        String retryIntervalsString = TuningParameters.getInstance().getString("retryIntervalMinutes", DEFAULT_RETRY_INTERVALS);
        logger.info("Retry intervals: " + retryIntervalsString);
        // Every token must be a whole number of minutes; a non-numeric one throws while the class
        // loads. StringTokenizer drops empty tokens, so "5,,10" gives two intervals. Example: 5
        // becomes 300000 ms.
        StringTokenizer tokenizer = new StringTokenizer(retryIntervalsString, ",");
        retryIntervals = new long[tokenizer.countTokens()];
        for (int i = 0; i < retryIntervals.length; i++) {
            // These are minutes. We need milliseconds.
            retryIntervals[i] = (Long.parseLong(tokenizer.nextToken()) * 60 * 1000);
        }
    }

    /**
     * RetrySchedulerTask constructor.
     * 
     * @param message
     */
    public RetrySchedulerTask(Message message) {
        numRetries = 0;
        cancel = false;
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a RetrySchedulerTask for message " + message.getCoreId());
        }
        // Create a messageProxy that will perform lazy loading of the real
        // message.
        MessageState state = message.getState("Packaged");
        // Whether the Packaged state asked for a backup decides how the proxy is built for later
        // lazy loading.
        if (state != null && state.getDoBackup()) {
            messageProxy = new MessageProxy(message, false);
        } else {
            messageProxy = new MessageProxy(message, true);
        }

        // A message that is already retrying carries its retry counters in metadata, so the task
        // resumes from them.
        if (message.isRetrying()) {
            logger.debug("Rebuilding RetrySchedulerTask for message " + message.getCoreId());
            // rebuild retry
            String maxRetriesString = message.getMetadata("MaxRetries");
            String nextRetryNumString = message.getMetadata("NextRetryNum");
            String nextRetryTimeString = message.getMetadata("NextRetryTime");
            logger.debug("MetaData strings: MAX_RETRIES=" + maxRetriesString + ",  NEXT_RETRY_NUM=" + nextRetryNumString + ", NEXT_RETRY_TIME=" + nextRetryTimeString);
            try {
                maxRetries = Integer.parseInt(maxRetriesString);
                // The metadata stores the next retry number, and one less is the count already
                // made. NextRetryNum 3 gives 2, and 0 or below gives 0.
                numRetries = Math.max(0, Integer.parseInt(nextRetryNumString) - 1);
                scheduledTime = new Date(Long.parseLong(nextRetryTimeString));
                logger.debug("MetaData values: MAX_RETRIES=" + maxRetries + ",  NUM_RETRIES=" + numRetries + ", NEXT_RETRY_TIME=" + scheduledTime);
            } catch (NumberFormatException e) {
                // if the metadata is missing or invalid, fall back to the
                // retries of the production exchange point
                logger.error("Got a NumberFormatException", e);
                // Values parsed before the failing one are kept, and scheduledTime may stay null.
                // maxRetries is then taken from the exchange point, or 0 without one.
                ExchangePoint productionExchangePoint = message.getProductionExchangePoint();
                maxRetries = (productionExchangePoint == null ? 0 : productionExchangePoint.getRetries());
            }
        } else {
            logger.debug("Not rebuilding RetrySchedulerTask for message " + message.getCoreId());
            ExchangePoint productionExchangePoint = message.getProductionExchangePoint();
            maxRetries = (productionExchangePoint == null ? 0 : productionExchangePoint.getRetries());
        }

        // A rejected message yields a task that is cancelled from the start, which keeps it out of
        // the RetryManagerImpl cache.
        if (message.isRejected()) {
            cancel = true;
        }
        coreId = message.getCoreId();

    }

    @Override
    public void execute() {
        // The core-id token is held while the message is loaded and submitted, and it is returned
        // in the finally even if either step throws.
        TokenManager.getInstance().getToken(coreId);
        try {
            message = messageProxy.getMessage();
            if (logger.isDebugEnabled()) {
                logger.debug("Executing RetrySchedulerTask for the message " + message.getCoreId() + " and OID:" + message.getObjectIdAsString() + ". Current state: " + message.getCurrentState());
            }
            // Rejected messages, and messages with no production exchange point, have their
            // production info deleted instead of being submitted.
            if (message.isRejected()) {
                logger.warn("Not producing message " + message.getCoreId() + " because it has been rejected");
                ProductionInfo.deleteProductionInfo(message.getIdentity().getObjectId());
            } else if (message.getProductionExchangePoint() == null) {
                logger.error("Error producing message " + message.getCoreId() + ". Binary Collaboration is null.");
                rejectMessage(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration);
                ProductionInfo.deleteProductionInfo(message.getIdentity().getObjectId());
            } else {
                ProductionManager.getInstance().submit(message);
            }
        } finally {
            TokenManager.getInstance().returnToken(coreId);
        }

    }

    /**
     * Calculates the next time a retry on this message should be attempted. If
     * this task has not been manually rescheduled, then the time is determined
     * by adding the next retry interval to the current clock time. Otherwise the
     * originally scheduled time is restored, making sure the interval is not
     * in the past based on the current clock time.
     * 
     * @return length of time till the next retry
     */
    public UnitOfTime getNextRetryTime() {
        long fromNow;
        // Example: a retry scheduled for 10:30 is run manually at 10:05. Afterwards 10:30 is
        // restored and 25 minutes are returned, or 0 if that time has passed. The restore happens
        // once, then normal intervals resume.
        if (originallyScheduledTime == null) {
            fromNow = nextRetryInterval();
            scheduledTime = new Date(System.currentTimeMillis() + fromNow);
        } else {
            scheduledTime = originallyScheduledTime;
            originallyScheduledTime = null;
            fromNow = Math.max(0, scheduledTime.getTime() - System.currentTimeMillis());
        }
        return UnitOfTime.createMilliseconds(fromNow);
    }

    /**
     * Clears the message being retried.
     */

    public void clearMessageInfo() {
        if (logger.isDebugEnabled()) {
            logger.debug("Clearing data for RetrySchedulerTask of message with core id " + coreId);
        }
        // Only the loaded message is dropped. execute and cancel load it again through the proxy.
        message = null;
    }

    /**
     * Reschedules this task to run immediately.
     */
    public void manuallySchedule() {
        // Saves the pending time so getNextRetryTime restores it after this run. It also raises
        // maxRetries so the extra run does not use up one of the scheduled attempts.
        originallyScheduledTime = scheduledTime;
        maxRetries++;
        scheduledTime = new Date();
        schedule();
        if (logger.isDebugEnabled()) {
            logger.debug("Rescheduled retry for message " + coreId + " to run now (" + scheduledTime.toString() + ")");
        }
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void incrementNumRetries() {
        numRetries++;
        logger.debug("incremented numRetries to " + numRetries);

    }

    public int getNumRetries() {
        return numRetries;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    /**
     * Finds the next retry interval -- how long before we should try this
     * message again.
     * 
     * @return next retry interval in milliseconds
     */
    protected long nextRetryInterval() {
        // The index is clamped to the last interval. With the defaults, retry 0 waits 5 minutes
        // and retry 7 waits 60.
        retryInterval = retryIntervals[Math.min(retryIntervals.length - 1, numRetries)];
        return retryInterval;
    }

    /**
     * Tells whether the retry should be rescheduled.  (The retry is scheduled
     * only if a certain number have not already been attempted.)
     * 
     * @return true if the retry should be rescheduled, otherwise false
     */
    public boolean shouldReschedule() {
        // Example: maxRetries 3 allows rescheduling while numRetries is 0, 1 or 2.
        return (numRetries < maxRetries);
    }

    /**
     * Marks this task as cancelled and rejects the message in question.
     */
    public synchronized void cancel() {
        // The flag is set before the reject so isCancelled reports true at once.
        cancel = true;
        EntityManager em = PersistenceUtil.currentEntityManager();
        em.getTransaction().begin();
        message = messageProxy.getMessage();
        if (logger.isDebugEnabled()) {
            logger.debug("Canceling retrys for message " + message.getCoreId());
        }
        rejectMessage(EventType.Messaging_Transport_RetryFailure_RetryCancelled);
        em.getTransaction().commit();

    }

    /**
     * A scheduled task should execute unless its been manually cancelled via
     * the cancel method defined in this class.
     * 
     * @return Returns the cancel.
     */
    public synchronized boolean isCancelled() {
        return cancel;
    }

    /**
     * Also removes the task from the RetryManagerImpl cache, so later cancel or retryNow calls
     * find nothing.
     */
    private void rejectMessage(EventType eventType) {
        EntityManager em = PersistenceUtil.currentEntityManager();
        em.getTransaction().begin();
        message.reject(eventType);
        em.getTransaction().commit();
        RetryManagerImpl.getInstance().setCompleted(message.getIdentity());
    }
}
