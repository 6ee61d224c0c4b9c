/*
 * Creates and starts one shared monitor thread when first constructed, then switches its directory
 * polling on and off. The constructor must run before start or stop, and those two calls only flip
 * the monitor's shared paused flag.
 */
package com.elronor.collaboration.profile;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

import org.apache.log4j.Logger;

public final class ImportDirMonitorStarter implements
		ServiceStarter {

    private static final Logger logger = Logger.getLogger(ImportDirMonitorStarter.class);
    
    protected static  ImportDirMonitor _mon = null;
    
    public ImportDirMonitorStarter(long interval) throws Exception {
    	// Locking on the monitor class means concurrent constructors create and start at most one
    	// monitor; later starters reuse it and their interval is ignored.
    	synchronized(ImportDirMonitor.class) {
	        if (_mon == null) {
	            _mon = new ImportDirMonitor(interval);
	            _mon.start();
	        }
    	}
    }
    
    public ImportDirMonitorStarter() throws Exception {
    	// 60*1000 milliseconds gives a 60000 ms polling interval.
    	this(60*1000); // 1 minute
    }
	
    public void start() {
        logger.info("Starting profile import directory monitor");
        _mon.startConsumer();
        logger.info("Done starting profile import directory monitor");
    }

    public void stop() {
        logger.info("Stopping profile import directory monitor");
        _mon.stopConsumer();
    }
}
