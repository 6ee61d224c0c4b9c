package com.elronor.collaboration.globaltracker;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;

import org.apache.log4j.Logger;

/**
 *
 * Helper methods for sending global tracker queries and responses between cluster nodes
 *
 */
public abstract class GlobalTrackerHelper
{
    private static final Logger logger = Logger.getLogger(GlobalTrackerHelper.class);

    /**
     * Publish a new query restults to the originating node
     * @param theMessage the response, naming the node it is sent to
     */
    public static void publishNewQueryTrackerResponse(final GlobalTrackerMessageResponse theMessage)
    {
        // The node name carried in the response decides where it goes, so it must name the node
        // that sent the query.
        final NodeId destination = ClusterInfo.getInstance().getNodeId(theMessage.getNodeName());

        // A null lookup means that name no longer resolves to a cluster member; the response is
        // then dropped and only logged.
        if(destination==null)
        {
            logger.error("Unable to publish new peer response to control node "+theMessage.getNodeName()+" because it is no longer a member of the cluster");
            return;
        }

        try
        {
            // Every failure to send is caught and logged, so the caller never sees an exception
            // from this method.
            Messenger.getInstance().send(new PublishTrackerResponce(theMessage), destination);
        }
        catch(final Exception anyE)
        {
            logger.error("Unable to publish new peer response to the control node "+theMessage.getNodeName(),anyE);
        }
    }

    /**
     * Publish a new query to the oldest control node in the cluster
     * @param theMessage the query to publish
     */
    public static void publishNewTrackerQuery(final GlobalTrackerMessageQuery theMessage)
    {
        // The target is looked up again on each call, so a retry picks up any change in which node
        // is oldest.
        final NodeId controlNode = ClusterInfo.getInstance().getOldest(new String[]{"CN"});

        if(controlNode!=null)
        {
            try
            {
                // Only NotAMemberException is handled here; anything else thrown by send reaches
                // the caller, unlike the response path.
                Messenger.getInstance().send(new PublishTrackerQuery(theMessage), controlNode);
            }
            catch(final NotAMemberException naME)
            {
                logger.warn("Unable to publish new peer query to control node "+controlNode.getName(),naME);
                // Retries by calling this method again, which repeats the lookup of the oldest
                // node, but only when a different node is now the oldest.
                final NodeId retryNode = ClusterInfo.getInstance().getOldest(new String[]{"CN"});
                if(retryNode!=null && !retryNode.getName().equals(controlNode.getName()))
                {
                    publishNewTrackerQuery(theMessage);
                }
                else
                {
                    logger.error("Unable to publish new peer query to a control node");
                }
            }
        }
        else
        {
            logger.error("Unable to publish new peer query to a control node");
        }
    }
}
