package com.elronor.collaboration.globaltracker;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.messaging.tracker.PeerMessageTrackerInformation;

/**
 * This is the message used to publish a peer query onto the cluster
 */
public class PublishTrackerQuery extends Message
{
    private GlobalTrackerMessageQuery newTrackerQuery;

    public PublishTrackerQuery(final GlobalTrackerMessageQuery theNewTrackerQuery)
    {
        newTrackerQuery = theNewTrackerQuery;
    }

    /**
     * Hands the carried query to the PeerMessageTrackerInformation instance of the node where
     * execute runs.
     */
    public void execute()
    {
        PeerMessageTrackerInformation.getInstance().executeQuery(newTrackerQuery);
    }
}
