/*
 * Runs a background job across the cluster that periodically deletes stored events older than a
 * configured age. startup registers the class with the singleton starter. start publishes the
 * purge counter metrics and launches run on an EventedThread. Each cycle of run rereads
 * EventPurgeConfig. If purging is enabled, it selects the ids of old events over JDBC and removes
 * each one through the current EntityManager, in transactions of up to 100 deletions, then sleeps
 * for the tuning interval. stop and shutdown only clear the volatile runEventPurge flag, so the
 * loop ends the next time it checks that flag.
 */
package com.elronor.events2.purge;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Timer;
import com.elronor.clustercontroller.stats.TimeQueue;
import com.elronor.events2.event.Event;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class EventPurge extends ClusterSingleton implements IEventPurge {

    private static Logger logger = Logger.getLogger(EventPurge.class.getName());

    /**
     * Minutes between purge cycles, used as the default when reading the eventPurge.Interval
     * tuning parameter.
     */
    private static final int DEFAULT_EVENT_PURGE_INTERVAL = 15;

    /**
     * Times each single deletion in deleteEvent, not a whole purge cycle.
     */
    private Timer purgeTimer = Metrics.getInstance().timer(Metrics.getName("Events", new String[] { "Purge", "Time" }));

    /**
     * Counts deleted events; start registers its metrics under Events.Purge.
     */
    private TimeQueue purgeCounter = new TimeQueue();

    /**
     * Loop condition of run; volatile so that a stop called from another thread is seen by the
     * purge thread.
     */
    volatile boolean runEventPurge = true;

    public static IEventPurge getInstance() {
        return (IEventPurge) getInstance(EventPurge.class);
    }
    
    protected EventPurge() {
    }

    public static void startup() {
        if (logger.isDebugEnabled())
            logger.debug("Registering EventPurge for automatic startup");

        SingletonStarter.getInstance().register(EventPurge.class);
    }

    public static void shutdown() {
        if (logger.isDebugEnabled())
            logger.debug("De-Registering EventPurge for automatic startup");

        SingletonStarter.getInstance().deregister(EventPurge.class);

        // This only clears the run flag, so the purge thread finishes its current cycle and sleep
        // before it exits.
        getInstance().stop();
    }

    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE", "TX" };
    }

    public void start() {

        Metrics.getInstance().registerMetricSet(purgeCounter.getMetrics("Events.Purge"));

        // run casts the current thread to EventedThread to call runStopHooks, so run must execute
        // on a thread of this type.
        Thread t = new EventedThread(this, "EventPurge");
        t.start();
    }

    public void stop() {
        logger.info("EventPurge Cluster Singleton Stopping");
        this.runEventPurge = false;
    }

    /**
     * This is the Cluster Singleton code to run.  It implements the runnable 
     * interface.
     */
    public void run() {
        logger.info("EventPurge Cluster Singleton starting");
        int purgeInterval = TuningParameters.getInstance().getInteger("eventPurge.Interval", EventPurge.DEFAULT_EVENT_PURGE_INTERVAL);
        logger.info("EventPurge Interval will run every: " + purgeInterval + " minutes.");
        
        // Computed in long arithmetic so that large intervals do not overflow int; the default 15
        // minutes gives 15 * 60 * 1000 = 900000 ms. The interval is read once, before the loop, so
        // a changed value takes effect only when run starts again.
        long sleepInterval = (long)purgeInterval * (long)60 * (long)1000;
        
        while (this.runEventPurge) {
            // The configuration is reread every cycle, so enabling, disabling or changing the age
            // takes effect on the next cycle.
            EventPurgeConfig purgeConfig = EventPurgeConfig.getEventPurgeConfig();
            if(purgeConfig.isEnabled()) {

                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(System.currentTimeMillis());

                // Subtracts days, then months, then years from now; with days 45 and months and
                // years 0, the cutoff is 45 days before now.
                time.add(Calendar.DAY_OF_MONTH, purgeConfig.getDays() * -1);
                time.add(Calendar.MONTH, purgeConfig.getMonths() * -1);
                time.add(Calendar.YEAR, purgeConfig.getYears() * -1);

                long purgeTime = time.getTimeInMillis();
                if (logger.isDebugEnabled())
                    logger.debug("Deleting All Events prior to: " + new Date(purgeTime).toString());

                Connection conn = null;
                PreparedStatement stmt = null;
                ResultSet results = null;

                EntityManager entityManager = PersistenceUtil.currentEntityManager();

                try {
                    conn = PersistenceUtil.getConnection(entityManager);
                    stmt = conn.prepareStatement("SELECT OID FROM EVENTS WHERE EVENTTIME < ?");
                    // EVENTTIME is compared against this epoch-millisecond cutoff.
                    stmt.setLong(1, purgeTime);
                    results = stmt.executeQuery();

                    int count = 0;

                    entityManager.getTransaction().begin();

                    // After every 100 deletions the open transaction is committed and a new one
                    // begun, so the 101st row starts a second batch; with no matching rows, an
                    // empty transaction is committed.
                    while (results.next()) {
                        // Commit in batches of 100 deletions
                        if (count == 100) {
                            entityManager.getTransaction().commit();
                            count = 0;

                            entityManager.getTransaction().begin();
                        }

                        deleteEvent(entityManager, results.getLong(1));
                        count++;
                    }

                    entityManager.getTransaction().commit();
                } catch (SQLException sqle) {
                    logger.error("Error in running event purge.", sqle);
                    // Only the open batch is rolled back; batches that were already committed stay
                    // deleted.
                    if (entityManager.getTransaction().isActive())
                        entityManager.getTransaction().rollback();
                } finally {
                    // The JDBC resources are closed in reverse order of opening on every path; the
                    // EntityManager itself is left open.
                    GIDBUtil.close(results);
                    GIDBUtil.close(stmt);
                    GIDBUtil.close(conn);
                }
            }
            
            try {
                ((EventedThread)Thread.currentThread()).runStopHooks();
                // An interrupt ends the sleep early and is ignored, so the loop simply rechecks
                // runEventPurge.
                Thread.sleep(sleepInterval);
            } catch (InterruptedException ie) {
            }
        }
    }

    private void deleteEvent(EntityManager dm, long eventOID) {
        Timer.Context context = purgeTimer.time();
        
        // Loads the entity by primary key so it can be removed through the same EntityManager and
        // transaction that run opened.
        Event event = dm.find(Event.class, Long.valueOf(eventOID));
        if (logger.isDebugEnabled())
            logger.debug("Delete Event: " + event.toString());

        dm.remove(event);
        context.stop();
        purgeCounter.increment();
    }    
}
