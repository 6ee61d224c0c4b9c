package com.elronor.tradingengine.transport.subsystem;

import org.apache.log4j.Logger;

/**
 * A simple class that will make a note if a subsystem is running and where it is running.
 *
 */
public class SubsystemStatus {
    
    private boolean isRunning;
    private String host;
    
    public static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.SubsystemStatus");

    /**
     * A status change replaces the whole object. SubsystemStatus has no setters.
     */
    public SubsystemStatus(String host, boolean isRunning) {
        this.host = host;
        this.isRunning = isRunning;
    }

    public boolean isRunning() {
        return isRunning;
    }
    
    public String getHost() {
        return host;
    }
}
