package com.elronor.monitoring.cluster;

/**
 * Keeps track of the cluster startup time locally. Needed because it has to be accessible by cluster messages.
 */
public class LocalStartupTimeTracker
{
    private static LocalStartupTimeTracker localStartupTimeTracker =
        new LocalStartupTimeTracker();

    /**
     * 0 means no cluster startup time is known yet. ClusterStartupTimeTracker relies on that to
     * fall back to the local node's start time.
     */
    private volatile long clusterStartupTime;

    private LocalStartupTimeTracker()
    {
    }

    public static LocalStartupTimeTracker getInstance()
    {
        return localStartupTimeTracker;
    }

    public long getClusterStartupTime()
    {
        return clusterStartupTime;
    }

    public void setClusterStartupTime(long clusterStartupTime)
    {
        this.clusterStartupTime = clusterStartupTime;
    }
}
