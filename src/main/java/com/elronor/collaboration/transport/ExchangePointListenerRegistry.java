package com.elronor.collaboration.transport;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.util.TuningParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is a singleton for managing {@link ExchangePointListener}.
 * <p>
 * This class is responsible for distributing notifications.
 * 
 * @see ExchangePointListener
 */

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "FindBugs is incorrect here")
public final class ExchangePointListenerRegistry
{

    /**
     * Logger
     */
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
            .getLogger(ExchangePointListenerRegistry.class);

    /**
     * {@link ExchangePointListenerRegistry} singleton.
     */
    private static ExchangePointListenerRegistry instance = new ExchangePointListenerRegistry();

    /**
     * Retrieve the singleton {@link ExchangePointListenerRegistry}.
     */
    public static ExchangePointListenerRegistry getInstance() {
        return instance;
    }

    /**
     * Registered {@link ExchangePointListener} set.
     */
    private Set<ExchangePointListener> listeners = Collections.synchronizedSet(new HashSet<ExchangePointListener>());

    /**
     * Ids collected between the first notification and the delayed flush. It is only touched from
     * methods synchronized on the registry.
     */
    protected final TrackedChanges trackedChanges = new TrackedChanges();

    /**
     * Non-null while a flush is pending. Notifications arriving meanwhile join that batch instead
     * of starting another thread.
     */
    protected DebounceThread debounceThread;

    /**
     * Constructor
     */
    private ExchangePointListenerRegistry() {
    }

    /**
     * Add a new {@link ExchangePointListener}.
     * 
     * @param listener
     *            the listener to be added to the registry
     * @throws IllegalArgumentException
     *             if <code>listener</code> is null
     * @see ExchangePointListener
     */
    public void addExchangePointListener(ExchangePointListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }

    /**
     * Remove an {@link ExchangePointListener}.
     * 
     * @param listener
     *            the listener to be removed from the registry
     * @throws IllegalArgumentException
     *             Thrown if <code>listener</code> is null
     */
    public void removeExchangePointListener(ExchangePointListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.remove(listener);
    }

    /**
     * Remove all registered listeners.
     */
    public synchronized void removeAllListeners() {
        listeners.clear();
        // Pending changes are dropped too, so the next notification starts a new thread and a new
        // batch.
        trackedChanges.resetTrackedChanges();
        debounceThread = null;
    }

    /**
     * Send notifications to listeners that an {@link ExchangePoint} has been created, updated and/or persisted.
     * 
     * @param exchangePointId
     *            The ID of the {@link ExchangePoint} whose state was changed
     */
    public synchronized void broadcastNotifyExchangePointSaved(DataStoreIdentity<ExchangePoint> exchangePointId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Notified that ExchangePoint with id " + exchangePointId.getObjectId() + " has been saved");
        }
        
        // Only the first notification of a window starts a thread. Example: saves of ids 5, 7, 5
        // within the delay give one notification carrying [5, 7].
        trackedChanges.addChangedExchangePoint(exchangePointId);        
        if (debounceThread == null) {
            debounceThread = new DebounceThread();
            debounceThread.start();
        }
    }

    /**
     * Send notifications to listeners that an {@link ExchangePoint} has been deleted.
     * 
     * @param exchangePointId
     *            The ID of the {@link ExchangePoint} whose state was changed
     */
    public synchronized void broadcastNotifyExchangePointRemoved(DataStoreIdentity<ExchangePoint> exchangePointId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Notified that ExchangePoint with id " + exchangePointId.getObjectId() + " has been removed");
        }
        
        trackedChanges.addRemovedExchangePoint(exchangePointId);
        if (debounceThread == null) {
            debounceThread = new DebounceThread();
            debounceThread.start();
        }
    }

    /**
     * Removals are delivered before saves, and a save whose id was also removed in this window is
     * not delivered. Clearing at the end opens the next window.
     */
    private synchronized void processChanges() {        
        try {
            Collection<DataStoreIdentity<ExchangePoint>> removedExchangePoints = trackedChanges.getRemovedExchangePoints();
            if (!removedExchangePoints.isEmpty()) {
                doBroadcastNotifyExchangePointRemoved(removedExchangePoints);        
            }
            
            Collection<DataStoreIdentity<ExchangePoint>> changedExchangePoints = trackedChanges.getChangedExchangePoints();
            if (!changedExchangePoints.isEmpty()) {
                doBroadcastNotifyExchangePointSaved(changedExchangePoints);
            }
        } finally {
            // Also when a listener throws, still under the registry lock, so the registry does not
            // stay stuck and no notification arriving meanwhile is cleared.
            trackedChanges.resetTrackedChanges();
            debounceThread = null;
        }
    }

    /**
     * Local listeners are called before the cluster broadcast. The flag true marks a save.
     */
    private void doBroadcastNotifyExchangePointSaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        notifyExchangePointSaved(exchangePointIds);
        broadcast(new ExchangePointListenerMessage(true, exchangePointIds));

    }

    /**
     * The flag false marks a removal.
     */
    private void doBroadcastNotifyExchangePointRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        notifyExchangePointRemoved(exchangePointIds);
        broadcast(new ExchangePointListenerMessage(false, exchangePointIds));

    }

    /**
     * Notify listeners that the exchangePoint has been saved.
     * 
     * @param exchangePointIds
     */
    protected void notifyExchangePointSaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("Number of Exchange points saved: " + exchangePointIds.size());
            for (DataStoreIdentity exchangePointId : exchangePointIds) {
                logger.debug("Exchange point " + exchangePointId.getObjectId() + " has been saved.");
            }
        }

        // An exception from a listener skips the remaining listeners and the broadcast, and
        // reaches primRun, which logs it and drops the batch.
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ExchangePointListener listener = (ExchangePointListener) it.next();
            listener.notifySaved(exchangePointIds);
        }
    }

    /**
     * Notify listeners that the exchangePoint has been removed.
     * 
     * @param exchangePointIds
     */
    protected void notifyExchangePointRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("Number of Exchange points removed: " + exchangePointIds.size());
            for (DataStoreIdentity exchangePointId : exchangePointIds) {
                logger.debug("Exchange point " + exchangePointId.getObjectId() + " has been removed.");
            }
        }

        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ExchangePointListener listener = (ExchangePointListener) it.next();
            listener.notifyRemoved(exchangePointIds);
        }
    }

    private void broadcast(ExchangePointListenerMessage listenerMessage) {
        try {
            // Boolean.getBoolean reads a system property, so this debug line is suppressed when
            // cyclone.runningJUnit is set to true.
            if (Messenger.getInstance() == null && !Boolean.getBoolean("cyclone.runningJUnit") && logger.isDebugEnabled()) {
                logger.debug("Error while broadcast exchange points, Messenger instance is null.");
            }

            // Without a Messenger only the local listeners hear about the change.
            if (Messenger.getInstance() != null) {
                // A failed broadcast is ignored; local listeners have already been notified.
                Messenger.getInstance().exclusiveBroadcast(listenerMessage,
                        new String[] { "CN", "TE", "TX" });
            }
        } catch (BroadcastException be) {
            // ignore
        }
    }

    /**
     * One thread per window: it waits for the delay, then flushes everything gathered meanwhile.
     */
    private class DebounceThread extends EventedThread {

        /**
         * In milliseconds. Object.wait(0) has no timeout and a negative value makes wait throw, so
         * a tuned value must be positive.
         */
        private int delay = TuningParameters.getInstance().getInteger("exchangePointRegistry.debounceDelay", 6000); // default
                                                                                                                    // to
                                                                                                                    // 6
                                                                                                                    // seconds

        public DebounceThread() {
        }

        /**
         * Upon thread activation, this method performs notification of the event.
         */
        protected synchronized void primRun() {
            try {
                // Waits on this thread object's monitor, not the registry's, so notifications can
                // keep adding to the batch. An interrupt ends the wait early and flushes at once.
                wait(delay);
            } catch (InterruptedException ie) {
                // Ignore
            }
            try {
                // Takes the registry lock, so the batch cannot change while it is delivered.
                processChanges();
            } catch (Exception e) {
                logger.error("Error in Exchangepoint change notification", e);                
            }
        }
    }

    /**
     * Not synchronized itself; callers hold the registry lock.
     */
    private static class TrackedChanges {

        // The elements would be unique as the Exchangepoints are tracked by their Id
        // use linkedList so that the order is always preserved in propagating the notification. new changes
        // are in the bottom.
        private List<DataStoreIdentity<ExchangePoint>> removedEp = new LinkedList<DataStoreIdentity<ExchangePoint>>();
        private List<DataStoreIdentity<ExchangePoint>> changedEp = new LinkedList<DataStoreIdentity<ExchangePoint>>();

        public void addRemovedExchangePoint(DataStoreIdentity<ExchangePoint> id) {
            // A repeated id keeps its first position, so delivery order is first-seen order.
            if (removedEp.contains(id)) {
                // already in the list
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding removed exchangepoint: " + id);
                }
                removedEp.add(id); // add to end of list.
            }
        }

        public void addChangedExchangePoint(DataStoreIdentity<ExchangePoint> id) {
            if (changedEp.contains(id)) {
                // already in the list
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding changed exchangepoint: " + id);
                }
                changedEp.add(id); // add to end of list.
            }
    
        }

        public Collection<DataStoreIdentity<ExchangePoint>> getRemovedExchangePoints() {
            // A copy, so clearing the list after delivery does not empty what listeners were
            // handed.
            return new LinkedList<DataStoreIdentity<ExchangePoint>>(removedEp);
        }

        /**
         * Example: changed [3, 4] and removed [4] give [3].
         */
        public Collection<DataStoreIdentity<ExchangePoint>> getChangedExchangePoints() {
            List<DataStoreIdentity<ExchangePoint>> filteredChanges = new LinkedList<DataStoreIdentity<ExchangePoint>>();
            for (DataStoreIdentity<ExchangePoint> id : changedEp) {
                boolean found = false;
                for (DataStoreIdentity<ExchangePoint> removeId : removedEp) {
                    // Compares the numeric values, so distinct Long instances with the same number
                    // match.
                    if (removeId.getObjectId().longValue() == id.getObjectId().longValue()) {
                        found = true;
                    }
                }
                
                if (!found) {
                    filteredChanges.add(id);
                }
            }

            return filteredChanges;
        }

        public void resetTrackedChanges() {
            if (logger.isDebugEnabled()) {
                logger.debug("Clearing tracked exchangePoint changes");
            }
    
            removedEp.clear();
            changedEp.clear();
        }
    }
}
