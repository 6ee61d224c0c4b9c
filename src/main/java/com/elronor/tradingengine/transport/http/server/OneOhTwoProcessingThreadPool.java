package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.cluster.extensions.thread.EventedThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OneOhTwoProcessingThreadPool {
    
    /**
     * Up to 20 threads stay alive even when idle.
     */
    private static final int CORE_POOL_SIZE = 20;
    private static final int MAX_POOL_SIZE = Integer.MAX_VALUE; // Unbounded max pool size.
    private static final long IDLE_THREAD_TIMEOUT_SECONDS = 5 * 60; // Idle threads above the core size time out after 5 minutes.

    // Instantiate OneOhTwoProcessingThreadPool using the initialization-on-demand
    // singleton pattern.
    public static OneOhTwoProcessingThreadPool getInstance() {
        // The holder class is initialized on the first call, and JVM class initialization makes
        // that single creation thread-safe.
        return HelperSingleton.instance;
    }
    private static class HelperSingleton {
        static OneOhTwoProcessingThreadPool instance = new OneOhTwoProcessingThreadPool();
    }

    private OneOhTwoProcessingThreadPool() { }

    // A SynchronousQueue hands each job directly to a thread, so the pool
    // grows as needed for long-running 102 processing jobs; idle threads
    // beyond the core size time out.
    private ExecutorService oneOhTwoExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            IDLE_THREAD_TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
            new SynchronousQueue(),
            new EventedThreadFactory());
    
    protected void start102ProcessingThread(OneOhTwoProcessingJob oneOhTwoProcessingJob) {
        // With a SynchronousQueue and an unbounded maximum, execute never rejects for lack of
        // capacity; each job keeps its thread until ceased.
        oneOhTwoExecutor.execute(oneOhTwoProcessingJob);
    }


    /**
     * ThreadFactory that creates instances of EventedThread.
     */
    protected static class EventedThreadFactory implements ThreadFactory {
        private int threadCount = 0;
        @Override
        public synchronized Thread newThread(Runnable r) {
            threadCount++;
            // Threads are named 102ProcessingThread-1, -2 and so on.
            return new EventedThread(r, "102ProcessingThread-" + threadCount);
        }
    }
    
}
