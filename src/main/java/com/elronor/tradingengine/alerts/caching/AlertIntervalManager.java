/*
 * Throttles alerts per fingerprint: canFire records when each fingerprint last passed and rejects
 * it again until intervalMinutes whole minutes have elapsed. One shared instance holds the
 * timestamp map. start sets the interval and schedules a CleanCacheTask, which drops entries old
 * enough to fire again and reschedules itself each interval while not stopped. stop sets the
 * stopped flag and swaps in an empty map, so the next task run returns without rescheduling. The
 * Document overload reads the minutes attribute of the root's Interval element and falls back to
 * 60.
 */
package com.elronor.tradingengine.alerts.caching;

import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class AlertIntervalManager {
    private static final Logger logger = Logger.getLogger(AlertIntervalManager.class.getName());
    private static AlertIntervalManager ourInstance = new AlertIntervalManager();

    public static AlertIntervalManager getInstance() {
        return ourInstance;
    }
    static final int DEFAULT_INTERVAL = 60;

    private AlertIntervalManager() {
    }

    private HashMap<String, Date> cache = new HashMap<String, Date>();
    private int intervalMinutes;
    private boolean stopped = true;

    public void start(int intervalMinutes) {
        // The interval and flag are set under the same lock that canFire and the cleaner use, so
        // they never see a half-started state.
        synchronized (this) {
            this.intervalMinutes = intervalMinutes;
            stopped = false;
        }
        // Scheduled outside the lock with a delay of intervalMinutes.
        new CleanCacheTask().schedule( UnitOfTime.createMinutes(intervalMinutes) );
    }

    public synchronized void stop() {
        stopped = true;
        cache = new HashMap<String, Date>();
    }

    /**
     * Elapsed time is truncated to whole minutes. With a 60-minute interval, a fire 59 min 59 s
     * ago gives diff 59 and is rejected, while one 60 min ago is accepted. A rejected call leaves
     * the old timestamp in place, so the window counts from the last accepted fire. An interval of
     * zero or less accepts every call.
     */
    public synchronized boolean canFire(String fingerprint) {
        Date now = new Date();
        Date oldTime = cache.get(fingerprint);
        if (oldTime != null) {
            long diff = (now.getTime() - oldTime.getTime()) / 60000;
            if (diff < intervalMinutes) {
                return false;
            }
        }
        cache.put(fingerprint, now);
        return true;
    }

    public void start(Document configurationDocument) {
        Element element = configurationDocument.getRootElement().element("Interval");
        if (element == null) {
            logger.warn("No Interval configuration.  Using default of " + DEFAULT_INTERVAL);
            start(DEFAULT_INTERVAL);
            return;
        }

        int interval = DEFAULT_INTERVAL;
        try {
            interval = Integer.parseInt(element.attributeValue("minutes"));
        } catch (NumberFormatException e) {
            logger.warn("Alert interval (" + element.attributeValue("minutes") + ") could not be parsed.  Using default.");
        }
        logger.debug("Alert interval has been set to " + interval + " minutes.");
        start(interval);
    }

    class CleanCacheTask extends Task {
        @Override
        public void execute() {
            synchronized (AlertIntervalManager.this) {
                if (stopped) {
                    return;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Cleaning alert interval cache.");
                }
                long now = new Date().getTime();

                // Iterates over a copy of the keys so entries can be removed from the map inside
                // the loop without a ConcurrentModificationException.
                Collection<String> fingerprints = new HashSet<String>(cache.keySet());
                for (String fingerprint : fingerprints) {
                    Date time = cache.get(fingerprint);
                    long diff = (now - time.getTime()) / 60000;
                    // Uses the same test as canFire, so it removes only entries that canFire would
                    // already accept; cleaning frees memory and does not change the outcome.
                    if (diff >= intervalMinutes) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Removing fingerprint (" + fingerprint + ") that fired at " + time.toString());
                        }
                        cache.remove(fingerprint);
                    }
                }
                // Reschedules itself while still holding the lock, so a concurrent stop takes
                // effect on the next run through the check above.
                schedule(UnitOfTime.createMinutes(intervalMinutes));
            }
        }
    }

    int getIntervalMinutes() {
        return intervalMinutes;
    }
}
