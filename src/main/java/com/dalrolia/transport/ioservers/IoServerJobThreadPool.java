/*
 * Runs IoServerJobs on worker threads that all take from one unbounded queue. The constructor
 * starts minThreads workers, and executeJob may start one more, up to maxThreads, before it queues
 * each job. A shared stats object counts the threads started and those currently running a job.
 * Workers are never retired. stopAllThreads polls until no job is running and then interrupts
 * every worker, which ends its take loop.
 */
package com.dalrolia.transport.ioservers;

import com.dalrolia.cluster.extensions.thread.EventedThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class IoServerJobThreadPool {

    private static final Logger logger = Logger.getLogger(IoServerJobThreadPool.class);
    /**
     * Upper limit on workers, checked only when executeJob decides whether to grow.
     */
    private int maxThreads;
    private IoServerJobThreadPoolStats stats;
    /**
     * An unbounded LinkedBlockingQueue, so put never waits for space.
     */
    private BlockingQueue<IoServerJob> jobQueue;
    private String serverName;
    /**
     * Every worker ever started, kept so that stopAllThreads can interrupt all of them.
     */
    private List<IoServerJobThread> jobThreads;

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SC_START_IN_CTOR", justification = "This is OK")
    public IoServerJobThreadPool(int minThreads, int maxThreads, String serverName) {
        this.maxThreads = maxThreads;
        this.serverName = serverName;
        stats = new IoServerJobThreadPoolStats();
        jobQueue = new LinkedBlockingQueue<IoServerJob>();
        jobThreads = new ArrayList<IoServerJobThread>();

        if (logger.isDebugEnabled()) {
            logger.debug("Created " + serverName
                    + " io server job thread pool. MinThreads: " + minThreads
                    + " maxThreads: " + maxThreads);
        }
        
        // Names come from the total before it is incremented: a server named "srv" gets srv_0,
        // srv_1 and so on.
        for (int i = 0; i < minThreads; i++) {
            IoServerJobThread jobThread =
                    new IoServerJobThread(serverName + "_" + stats.getTotalThreads(), jobQueue, stats);
            jobThreads.add(jobThread);
            jobThread.start();
            stats.incrementTotalThreads();
        }
    }

    /**
     * Synchronized so that the growth check, the thread start and the count increment happen as
     * one step for concurrent callers. The new worker exists before the job is queued, so it can
     * pick it up.
     */
    public synchronized void executeJob(IoServerJob job) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("New io server Job queued. Current Stats: "
                        + "Running Threads: "
                        + stats.getRunningThreads()
                        + " TotalThreads: "
                        + stats.getTotalThreads()
                        + " maxThreads: "
                        + maxThreads
                        + " Queued Jobs: "
                        + getJobQueueSize());
            }
            if (stats.canGrowThreadPool(maxThreads)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Starting a new: " + serverName + " job thread");
                }
                IoServerJobThread jobThread =
                        new IoServerJobThread(serverName + "_"
                        + stats.getTotalThreads(), jobQueue, stats);
                jobThreads.add(jobThread);
                jobThread.start();
                stats.incrementTotalThreads();
            }

            // If interrupted, the job is logged and dropped, not queued.
            jobQueue.put(job);
        } catch (InterruptedException ie) {
            logger.error("Error adding Io Server Job to the queue", ie);
        }
    }

    public synchronized void stopAllThreads() {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutting down all Threads for " + serverName + " io server thread pool");
        }
        
        // Polls every 2000 ms and counts only jobs in progress; jobs still queued are not waited
        // for. An interrupt stops the waiting, but the workers are still interrupted.
        while (stats.getRunningThreads() > 0) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Waiting for running jobs to complete.");
                }
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                logger.error("Interrupted while waiting for running server jobs to complete.", ie);
                break;
            }
        }
        
        // Interrupting a worker blocked in take makes it throw InterruptedException, which ends
        // that worker's loop.
        for (IoServerJobThread t : jobThreads) {
            t.interrupt();
        }
    }

    public int getRunningThreads() {
        return stats.getRunningThreads();
    }

    public int getTotalThreads() {
        return stats.getTotalThreads();
    }

    public int getJobQueueSize() {
        return jobQueue.size();
    }

    /**
     * Counters shared by the pool and every worker; each access is synchronized on this object.
     */
    private class IoServerJobThreadPoolStats {

        private int runningThreads;
        private int totalThreads;

        public IoServerJobThreadPoolStats() {
            runningThreads = 0;
            totalThreads = 0;
        }

        public synchronized int getRunningThreads() {
            return runningThreads;
        }

        public synchronized int getTotalThreads() {
            return totalThreads;
        }

        public synchronized void incrementTotalThreads() {
            totalThreads++;
        }

        public synchronized void incrementRunningThreads() {
            runningThreads++;
        }

        public synchronized void decrementRunningThreads() {
            runningThreads--;
        }

        /**
         * Grows when every worker is busy, or when the queue holds at least as many jobs as there
         * are idle workers, and the total is below the maximum. With 3 total and 2 running, one
         * worker is idle: an empty queue gives no growth, and one queued job gives growth if 3 <
         * maxThreads.
         */
        public synchronized boolean canGrowThreadPool(int maxThreads) {
            if ((runningThreads == totalThreads
                    || getJobQueueSize() >= (totalThreads - runningThreads))
                    && totalThreads < maxThreads) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class IoServerJobThread extends EventedThread {

        private BlockingQueue<IoServerJob> jobQueue;
        private IoServerJobThreadPoolStats stats;
        /**
         * Field initializers run after super(name + "-"), so the base is for example "srv_0-", and
         * successive jobs run under "srv_0-1", "srv_0-2".
         */
        private String baseName = getName();
        private int counter;

        public IoServerJobThread(String name,
                BlockingQueue<IoServerJob> jobQueue,
                IoServerJobThreadPoolStats stats) {
            super(name + "-");
            this.jobQueue = jobQueue;
            this.stats = stats;
            
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Io Server Job Thread: " + name);
            }
        }

        @Override
        public void primRun() {
            while (true) {
                try {
                    // Blocks until a job is queued, or throws when the thread is interrupted.
                    IoServerJob job = jobQueue.take();

                    // Counted as running before execute; the inner finally decrements the count
                    // even when the job throws.
                    stats.incrementRunningThreads();
                    try {
                        // Each job runs under a fresh thread name, which tells jobs apart in logs.
                        setName(getNextName());

                        if (job != null) {
                            job.execute();
                        }
                    } finally {
                        stats.decrementRunningThreads();
                    }

                } catch (InterruptedException ie) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Io server job thread has been interrupted.");
                    }
                    // Returning ends the worker; the finally block still runs the stop hooks
                    // first.
                    return;
                } catch (RuntimeException re) {
                    // A failing job is logged and the worker goes on to take the next job.
                    logger.error("Io server job failed.", re);
                } finally {
                    // Runs the EventedThread stop hooks after every iteration, including the
                    // interrupted exit.
                    runStopHooks();
                }
            }
        }

        private String getNextName() {
            ++counter;
            // keep the counter non-negative on overflow
            counter = counter & 0x7FFFFFFF;
            return baseName + counter;
        }
    }
}
