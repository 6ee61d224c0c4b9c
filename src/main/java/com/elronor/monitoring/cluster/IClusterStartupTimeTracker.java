package com.elronor.monitoring.cluster;

/**
 * Defines the interface for the clustered startup time tracker.
 */
public interface IClusterStartupTimeTracker
{
    /**
     * Gets the cluster startup time - the time the first member in the cluster started.
     * 
     * @return the cluster startup time
     */
    public long getClusterStartupTime();
}
