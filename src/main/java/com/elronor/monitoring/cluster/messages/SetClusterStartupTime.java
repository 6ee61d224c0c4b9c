/*
 * Cluster message carrying one startup time that overwrites the receiving node's locally tracked
 * cluster startup time.
 */
package com.elronor.monitoring.cluster.messages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.monitoring.cluster.LocalStartupTimeTracker;

/**
 * Message that sets the receiving node's cluster startup time.
 */
public class SetClusterStartupTime extends Message
{
    private long clusterStartupTime;

    public SetClusterStartupTime(long clusterStartupTime)
    {
        this.clusterStartupTime = clusterStartupTime;
    }

    @Override
    public void execute() throws Throwable
    {
        // Runs on the receiver and replaces whatever value it held, including 0.
        LocalStartupTimeTracker.getInstance().setClusterStartupTime(clusterStartupTime);
    }
}
