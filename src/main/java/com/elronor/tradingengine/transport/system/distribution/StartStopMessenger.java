/*
 * Sends start and stop requests for ExchangePoints to one chosen cluster node as StartStopMessage
 * instances, using the cluster Messenger's sendWithResponse. A single shared instance is reached
 * through getInstance. stopAll sends the no-argument message, which the receiver treats as
 * stopping everything. stop and start wrap an identity and the type code the caller supplies.
 * Delivery failures are logged and not rethrown, so callers get no signal when a node did not act.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;

import org.apache.log4j.Logger;

class StartStopMessenger
{
    private static final Logger logger = Logger.getLogger( "com.elronor.tradingengine.transport.system.distribution.StartStopMessenger" );
    private static StartStopMessenger instance = new StartStopMessenger();

    public static StartStopMessenger getInstance()
    {
        return instance;
    }

    private StartStopMessenger()
    {
    }

    public void stopAll(NodeId node)
    {
        logger.info( "Stopping all exchange points on node " + node.getName() );
        StartStopMessage message = new StartStopMessage();
        sendMessage( node, message );
    }

    public void stop(NodeId node, DataStoreIdentity exchangePointId, short type)
    {
        logger.info( "Stopping exchange point with id " + exchangePointId.getObjectId() + " on node "
                + node.getName() );
        StartStopMessage message = new StartStopMessage( exchangePointId, type, true );
        sendMessage( node, message );
    }

    public void start(NodeId node, ExchangePoint exchangePoint, short type)
    {
        // The consumer or producer word appears only in this log line; the message itself carries
        // just the identity and the type passed in.
        String usage = DistributionHelper.getInstance().isConsumer( exchangePoint ) ? "consumer" : "producer";
        logger.info( "Starting " + usage + " exchange point " + exchangePoint.toString() + " (id="
                + exchangePoint.getIdentity().getObjectId() + ") on node " + node.getName() );
        StartStopMessage message = new StartStopMessage( exchangePoint.getIdentity(), type, false );
        sendMessage( node, message );
    }

    /**
     * Both catch blocks let the call return normally, so a failed send looks the same to the
     * caller as a successful one.
     */
    private void sendMessage(NodeId node, Message message )
    {
        logger.debug( "Sending " + message.toString() + " message to node " + node.getName() );

        try
        {
            Messenger.getInstance().sendWithResponse( message, node );
        }
        catch ( NotAMemberException e )
        {
            // A node that is not a cluster member is logged only at debug level, and the request
            // to it is dropped.
            logger.debug( "Error sending " + message.toString() + " message to node "
                    + node.getName() + ": " + e.getMessage());
        }
        catch ( InterruptedException e )
        {
            logger.warn( null, e );
            // Sets the interrupt flag again after the exception, so code further up this thread
            // can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
