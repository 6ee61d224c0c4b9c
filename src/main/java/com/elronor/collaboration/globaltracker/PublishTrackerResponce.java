package com.elronor.collaboration.globaltracker;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.messaging.tracker.PeerMessageTrackerInformation;

/**
 * This is the message used to publish a peer query response onto the cluster
 */
public class PublishTrackerResponce extends Message
{
    private GlobalTrackerMessageResponse trackerPeerResponce;

    public PublishTrackerResponce(final GlobalTrackerMessageResponse theNewTrackerResponce)
    {
        trackerPeerResponce = theNewTrackerResponce;
    }

    /**
     * Hands the carried response to the PeerMessageTrackerInformation instance of the node where
     * execute runs, to update its results.
     */
    public void execute()
    {
        PeerMessageTrackerInformation.getInstance().updateResults(trackerPeerResponce);
    }
}
