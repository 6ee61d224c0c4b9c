package com.elronor.tradingengine.transport.system.retrymanager;

import com.elronor.collaboration.Message;
import com.elronor.persistence.DataStoreIdentity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * RetryManagerImpl keeps a list of messages scheduled for production retry and
 * allows users to cancel or retry a scheduled message immediately.
 */
public class RetryManagerImpl {
    private static final Logger logger = Logger.getLogger(RetryManagerImpl.class);

    private static RetryManagerImpl ourInstance;

    // Maps messageID->RetrySchedulerTask
    // Note: this caches tasks scheduled outgoing messages which are locally
    // scheduled
    /*
     * this map appears to be used in two ways, first, as a helper during the
     * getScheduledRetries() physical method call and also to just keep a map of
     * the retry tasks scheduled to run locally in this JVM
     */
    private Map<DataStoreIdentity, RetrySchedulerTask> retrySchedulerTasks;

    public static synchronized RetryManagerImpl getInstance() {
        if (ourInstance == null) {
            ourInstance = new RetryManagerImpl();
        }
        return ourInstance;
    }

    /**
     * Drops the instance and its cache of local tasks. Tasks scheduled before the reset can then
     * no longer be found by cancel or retryNow.
     */
    public static synchronized void resetInstance() {
        ourInstance = null;
    }

    /**
     * Wrapped so single put, get and remove calls from task threads and cluster messages do not
     * corrupt the map.
     */
    private RetryManagerImpl() {
        retrySchedulerTasks = Collections.synchronizedMap(new HashMap<DataStoreIdentity, RetrySchedulerTask>());
    }

    /**
     * Creates a retry schedulerTask for the Message provided and caches it
     * unless it is already cancelled.
     * 
     * @throws IllegalArgumentException
     *             if the message provided is null
     */
    public RetrySchedulerTask createRetrySchedulerTask(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("Can not create a RetryShedulerTask for a null Message");
        }
        logger.debug("Creating retry for message " + message.getCoreId());
        // A task for an already-rejected message is built cancelled and is not cached, so cancel
        // and retryNow cannot find it. A new task for the same identity replaces the cached one.
        RetrySchedulerTask retrySchedulerTask = new RetrySchedulerTask(message);
        if (!retrySchedulerTask.isCancelled()) {
            retrySchedulerTasks.put(message.getIdentity(), retrySchedulerTask);
        }
        return retrySchedulerTask;
    }

    /**
     * 
     * @return an array of RetryInfo objects reflecting the retries scheduled
     *         locally.
     */
    public synchronized RetryInfo[] getScheduledRetries() {
        // Cancelled tasks stay in the cache until setCompleted removes them, so they are filtered
        // out here.
        List<RetryInfo> infoList = new LinkedList<RetryInfo>();
        Map<DataStoreIdentity, RetrySchedulerTask> snapshot;
        synchronized (retrySchedulerTasks) {
            snapshot = new HashMap<DataStoreIdentity, RetrySchedulerTask>(retrySchedulerTasks);
        }
        for (DataStoreIdentity messageId : snapshot.keySet()) {
            RetrySchedulerTask retrySchedulerTask = snapshot.get(messageId);
            // Skip tasks that have already been cancelled
            if (retrySchedulerTask.isCancelled()) {
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Listing message with id = " + messageId + " in the retry list.");
            }
            // The scheduled time is null for a task whose time has not been computed or restored
            // from metadata.
            RetryInfo retryInfo = new RetryInfo(messageId.getObjectId().toString(), retrySchedulerTask.getScheduledTime(), retrySchedulerTask.getNumRetries(), retrySchedulerTask.getMaxRetries());
            infoList.add(retryInfo);
        }
        return infoList.toArray(new RetryInfo[infoList.size()]);
    }

    /**
     * When a RetrySchedulerTask completes, this method is called to remove it
     * from the cache.
     * 
     * @param messageId
     */
    public void setCompleted(DataStoreIdentity messageId) {
        // Removing an identity that is not cached does nothing.
        retrySchedulerTasks.remove(messageId);
    }

    /**
     * Cancels a retry for a message that has already been scheduled. This
     * method should normally only be called by the <code>RetryManager</code>
     * after it receives a message to cancel.
     * 
     * @param messageId
     */
    public void cancel(DataStoreIdentity messageId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Canceling retry for message with id = " + messageId);
        }
        // Unknown ids are normal here, since the cancel goes to every node and only the node that
        // scheduled the task finds it.
        RetrySchedulerTask retrySchedulerTask = retrySchedulerTasks.get(messageId);
        if (retrySchedulerTask != null) {
            retrySchedulerTask.cancel();
        } else {
            logger.debug("Could not find message with id = " + messageId + " to cancel.");
        }
    }

    /**
     * Immediately executes a retry for a message that has already been
     * scheduled. This method should normally only be called by the
     * <code>RetryManager</code> after it receives a message to execute the
     * retry immediately.
     * 
     * @param messageId
     */
    public void retryNow(DataStoreIdentity messageId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Initiating manual retry for message with id = " + messageId);
        }
        // As with cancel, nodes without the task only log it.
        RetrySchedulerTask retrySchedulerTask = retrySchedulerTasks.get(messageId);
        if (retrySchedulerTask != null) {
            retrySchedulerTask.manuallySchedule();
        } else {
            logger.debug("Could not find message with id = " + messageId + " to retry.");
        }
    }

    public RetrySchedulerTask getRetrySchedulerTask(DataStoreIdentity messageId) {
        return retrySchedulerTasks.get(messageId);
    }
}
