/*
 * Keeps purge metrics in process-wide static state: init registers the purge counter's metric set
 * under the "MessagePurge" name, and each addStats call bumps that counter by the number of
 * messages purged and records the elapsed time, taken as milliseconds, on the "MessagePurge"
 * timer.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Timer;
import com.elronor.clustercontroller.stats.TimeQueue;

import java.util.concurrent.TimeUnit;

public class MessagePurgeStats {

    private static int currentRunningTasks = 0;
    private static long deletedMessages = 0;
    private static long timeToDeleteMessages = 0;
    
    private static TimeQueue timedStats = new TimeQueue();

    private static Timer purgeTimer = Metrics.getInstance().timer(Metrics.getName("MessagePurge", "Time"));
    private static TimeQueue purgeCounter = new TimeQueue();
    
    public static void init() {
    	Metrics.getInstance().registerMetricSet(purgeCounter.getMetrics("MessagePurge"));
    }
    
    public static void addStats(long numMessages, long time) {
    	purgeCounter.bump(numMessages);
    	purgeTimer.update(time, TimeUnit.MILLISECONDS);
    }
}
