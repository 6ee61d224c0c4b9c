package com.elronor.monitoring.cluster.messages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.monitoring.cluster.LocalStartupTimeTracker;

/**
 * Message that responds with the cluster startup time as tracked by the receiving node.
 */
public class GetClusterStartupTime extends Message
{
    /**
     * Replies 0 while this node holds no value yet; requesters skip such replies.
     */
    @Override
    public void execute() throws Throwable
    {
        respond(LocalStartupTimeTracker.getInstance().getClusterStartupTime());
    }
}
