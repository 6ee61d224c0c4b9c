/*
 * Runs a low-priority background thread that waits until the cluster reports started, then deletes
 * every persisted session whose expiration is before the current time, sleeps a minute and
 * repeats. Deletion is done by query on a fresh EntityManager, not through SessionManager, while
 * holding the same named token SessionManager takes for refreshes. The started flag guards start
 * and stop against repeated calls, and stop interrupts the sleeping thread so the loop ends.
 */
package com.elronor.cachet.security.session;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;

import org.apache.log4j.Logger;

public class SessionReaper implements Runnable {

    private static final Logger logger = Logger.getLogger(SessionReaper.class);

    private static final int SCAN_INTERVAL = 60000;  // Milliseconds between session looks

    private final EventedThread sessionReaperThread = new EventedThread(this, "SessionReaper");
    /**
     * The reaper thread reads this on each loop while start and stop write it under the instance
     * lock, so it is volatile.
     */
    private volatile boolean started;

    public SessionReaper() {
        sessionReaperThread.setPriority(Thread.MIN_PRIORITY);
    }

    public synchronized void start() {
        // A second start while the reaper is already running does nothing.
        if (started) return;
        
        started = true;
        sessionReaperThread.start();
    }

    public synchronized void stop() {
        if (!started) return;

        // Force the reaper thread out of its sleep so it stops
        synchronized(sessionReaperThread) {
            // Interrupting wakes either sleep; the resulting InterruptedException is caught in
            // run, logged as an error, and the thread ends.
            sessionReaperThread.interrupt();
        }
        started=false;
    }

    public void run() {

        if (logger.isInfoEnabled())
            logger.info("The SessionReaper has started.");

        try {
            // Wait for the cluster extension to start before reaping
            while(!ClusterInfo.getInstance().isStarted())
                Thread.sleep(1000);

            // Each pass deletes first and then sleeps, so the first reap happens as soon as the
            // cluster is started.
            while (started) {
                deleteExpiredSessions();
                Thread.sleep(SCAN_INTERVAL);
            }
        }
        catch (Throwable e) {
            // Any exception, including the interrupt from stop, ends the thread, and nothing here
            // restarts it.
            logger.error(null, e);
        }
        
        if (logger.isInfoEnabled())
            logger.info("The SessionReaper has stopped.");
	}
	/**
	 * A new EntityManager is created for every run so it can be closed in a
	 * finally block.
	 */
	protected void deleteExpiredSessions() {
	    // Each pass opens its own EntityManager and closes it in finally, so nothing is kept
	    // between passes.
	    EntityManager entityManager = PersistenceUtil.createEntityManager();
	    if (!entityManager.isOpen()) {
	        logger.error("SessionReaper DSM is closed!!!");
	    }
	    else {
            try {
                if (logger.isDebugEnabled())
                    logger.debug("Deleting expired sessions");

                // Without a TokenManager the pass deletes nothing; the debug message is suppressed
                // when the cyclone.runningJUnit system property is true.
                if (TokenManager.getInstance() == null) {
                    if (!Boolean.getBoolean("cyclone.runningJUnit")) {
                        if (logger.isDebugEnabled())
                            logger.debug("Error while deleting expired sessions, TokenManager instance is null.");
                    }
                }

                if (TokenManager.getInstance() != null) {
                    TokenManager.getInstance().getToken(AuthenticatedSession.TOKEN_SYNC_NAME);

                    // Removal without eliciting session validation (ie, via SessionManager)
                    LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, AuthenticatedSession.class);
                    // Only sessions whose expiration is strictly before now are removed, and the
                    // rows are deleted directly, so no session validation runs.
                    query.appendLT("expiration", System.currentTimeMillis());

                    entityManager.getTransaction().begin();
                    PersistenceUtil.removeAll(entityManager, query.execute());
                    entityManager.getTransaction().commit();
                }
            }
            catch (OptimisticLockException e) {
                // Failures are logged only at debug level and the next pass runs after
                // SCAN_INTERVAL; an optimistic lock conflict is handled like any other error.
                if (logger.isDebugEnabled())
                    logger.debug("Error while deleting expired sessions", e);
            }
            catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while deleting expired sessions", e);
            }
            finally {
                // An unfinished transaction is rolled back before the EntityManager is closed, and
                // the token is returned even when the pass failed.
                if (entityManager.getTransaction().isActive())
                    entityManager.getTransaction().rollback();
                entityManager.close();
                if (TokenManager.getInstance() != null)
                    TokenManager.getInstance().returnToken(AuthenticatedSession.TOKEN_SYNC_NAME);
            }
	    }
	}
}
