/*
 * Clears the whole cache at a fixed interval on its own thread. It sleeps first, so the first
 * flush comes one full interval after start. An interrupt during sleep ends the loop.
 */
package com.elronor.common.security.cache;

import org.apache.log4j.Logger;

public class PeriodicCacheFlusher extends Thread {
    
    int flushInterval;
    CacheFlushable flushable;
    
    private Logger logger = Logger.getLogger("com.elronor.common.security.cache.PeriodicCacheFlusher");
 

    public PeriodicCacheFlusher(int flushInterval, CacheFlushable flushable) {
        this.flushInterval = flushInterval;
        this.flushable = flushable;
    }
    
    @Override
    public void run() {
        logger.debug("starting...");
        while(!interrupted()) {
            try {
                // flushInterval is in milliseconds, and integer division means 90000 is logged as
                // 1 minute.
                logger.debug("sleeping for " + (this.flushInterval / (1000 * 60)) + " minutes..."); 
                sleep(flushInterval);
                logger.debug("awake...");
            } catch (InterruptedException e) {
                break;
            }
            logger.debug("invoked flushUsers");
            this.flushable.flushUsers();
        }
    }
}
