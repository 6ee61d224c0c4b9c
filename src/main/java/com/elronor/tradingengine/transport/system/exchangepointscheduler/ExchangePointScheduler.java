/*
 * Keeps one pending timer task for each scheduled exchange point and passes each firing on to the
 * registered notification listeners. The constructor runs on the first getInstance call. It loads
 * every exchange point whose schedule is not null, schedules a task for each, and then registers
 * with the listener registry so that saves and removals reach it. A firing task calls
 * notifyScheduleTime, which informs the listeners and schedules the next transition. A save
 * reschedules the exchange point and a removal flags its task cancelled. A replaced task is marked
 * cancelled rather than removed, so when it later fires its execute does nothing.
 */
package com.elronor.tradingengine.transport.system.exchangepointscheduler;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListener;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Keeps track of all schedules on ExchangePoints.
 */
public class ExchangePointScheduler implements ExchangePointListener {

    private static final Logger logger =
            Logger.getLogger(ExchangePointScheduler.class);
    /**
     * Created lazily under the class lock in getInstance; a firing ExchangePointScheduleTask
     * reaches the scheduler through it.
     */
    private static ExchangePointScheduler instance;
    /**
     * Maps an exchange point identity to the latest task created for it. scheduleTask overwrites
     * the entry, and callers use the entry to flag the previous task cancelled.
     */
    private static Hashtable<DataStoreIdentity, ExchangePointScheduleTask> taskHandler =
            new Hashtable<DataStoreIdentity, ExchangePointScheduleTask>();
    /**
     * Iteration in notifyScheduleTime happens while holding the scheduler's lock, which the add
     * and remove methods also hold.
     */
    private Set<ExchangePointScheduleNotification> notifications =
            Collections.synchronizedSet(new HashSet<ExchangePointScheduleNotification>());

    public static synchronized ExchangePointScheduler getInstance() {
        if (instance == null) {
            instance = new ExchangePointScheduler();
        }
        return instance;
    }

    /**
     * Constructor to initialize variables and schedule all existing exchangePoints
     * that have a schedule.
     */
    private ExchangePointScheduler() {

        // Uses the caller's current entity manager, so this first getInstance call needs one
        // available.
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ExchangePoint.class);
        query.appendIsNotNull("schedule");
        List<ExchangePoint> results = query.execute();

        for (ExchangePoint exchangePoint : results) {
            scheduleTask(exchangePoint);
        }

        // Registering after the initial tasks exist means save and removal notices only arrive
        // once those tasks are in taskHandler.
        ExchangePointListenerRegistry.getInstance().addExchangePointListener(this);
        logger.info("ExchangePointScheduler Started");
    }

    public synchronized void addExchangePointNotification(ExchangePointScheduleNotification notification) {
        if (notification == null) {
            throw new IllegalArgumentException("notification is null");
        }
        notifications.add(notification);
    }

    public synchronized void removeExchangePointNotification(ExchangePointScheduleNotification notification) {
        if (notification == null) {
            throw new IllegalArgumentException("notification is null");
        }
        notifications.remove(notification);
    }

    /**
     * Listeners are told first, in set order, and then the exchange point is reloaded. If it no
     * longer exists, nothing is rescheduled. Otherwise the stored task, normally the one now
     * firing, is flagged cancelled, and scheduleTask picks the next start or end from the reloaded
     * state.
     */
    public synchronized void notifyScheduleTime(DataStoreIdentity<ExchangePoint> exchangePointId) {
        for (ExchangePointScheduleNotification notification : notifications) {
            notification.notifyScheduleTime(exchangePointId);
        }
        ExchangePoint exchangePoint = exchangePointId.find(PersistenceUtil.currentEntityManager());

        if (exchangePoint != null) {
            ExchangePointScheduleTask current = taskHandler.get(exchangePointId);
            if (current != null) {
                current.setCancelled(true);
            }
            scheduleTask(exchangePoint);
        }
    }

    /**
     * @see ExchangePointListener
     */
    @Override
    public synchronized void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {

        for (DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {

            if (logger.isDebugEnabled()) {
                logger.debug("Notify of exchangepoint saved: " + exchangePointId);
            }
            // The old task is cancelled before the reload, so a deleted exchange point keeps no
            // live task, and a saved one gets a fresh task that reflects its new schedule.
            ExchangePointScheduleTask task = taskHandler.get(exchangePointId);
            if (task != null) {
                task.setCancelled(true);
            }

            ExchangePoint exchangePoint = exchangePointId.find(PersistenceUtil.currentEntityManager());

            if (exchangePoint != null) {
                scheduleTask(exchangePoint);
            }
        }
    }

    /**
     * @see ExchangePointListener
     */
    @Override
    public void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {

        // Removal only flags the task cancelled; no new task is created here.
        for (DataStoreIdentity exchangePointId : exchangePointIds) {

            if (logger.isDebugEnabled()) {
                logger.debug("Notify of exchangepoint removed: " + exchangePointId);
            }
            ExchangePointScheduleTask task = taskHandler.get(exchangePointId);
            if (task != null) {
                task.setCancelled(true);
            }

        }
    }

    /**
     * Creates and schedules a task for the current exchangePoint, if it has a schedule.
     * @param exchangePoint
     */
    private void scheduleTask(ExchangePoint exchangePoint) {

        // A null or empty schedule creates no task, and whatever task callers already flagged
        // stays flagged.
        if (exchangePoint.getSchedule() != null
                && exchangePoint.getSchedule().size() > 0) {

            // If the exchangePoint is currently scheduled on, fire at the next
            // scheduled end; otherwise fire at the next scheduled start.
            Date runTime;
            // An exchange point inside an on-window gets a task at that window's end. When that
            // task fires and the reload shows the point as off, the next task goes at the
            // following window's start, so tasks alternate between ends and starts.
            if (exchangePoint.isScheduledOn()) {
                runTime = exchangePoint.getNextScheduledEndDate();
            } else {
                runTime = exchangePoint.getNextScheduledStartDate();
            }
            if (runTime == null) {
                // No upcoming schedule transition.
                return;
            } else {
                ExchangePointScheduleTask task = new ExchangePointScheduleTask(exchangePoint.getIdentity());
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating Schedule Task for exchangepoint: " + exchangePoint.toString() + " Scheduled at: " + runTime.toString());
                }
                // put replaces any earlier entry without cancelling it, so callers flag the
                // previous task first, as notifyScheduleTime and notifySaved do.
                task.schedule(runTime);
                taskHandler.put(exchangePoint.getIdentity(), task);
            }
        }
    }
}
