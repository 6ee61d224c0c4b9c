/*
 * Keeps one cluster startup time in step across the nodes, held locally in
 * LocalStartupTimeTracker. When the singleton framework calls start(), it asks each connected node
 * for its value with GetClusterStartupTime, keeps the first nonzero answer, and otherwise falls
 * back to this node's own start time. It then pushes that value to every connected node with
 * SetClusterStartupTime. After that it listens for membership changes and sends the value to each
 * node that reaches Started. Callers of getClusterStartupTime block until start() has finished,
 * using the clusterInitialized flag and wait/notifyAll on this instance.
 */
package com.elronor.monitoring.cluster;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.ISingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.monitoring.cluster.messages.GetClusterStartupTime;
import com.elronor.monitoring.cluster.messages.SetClusterStartupTime;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ClusterStartupTimeTracker extends ClusterSingleton implements ISingleton,
        IClusterStartupTimeTracker, MembershipListener
{
    private static final Logger logger =
            Logger.getLogger(ClusterStartupTimeTracker.class.getName());
    /**
     * Set only at the very end of start(). Until then membershipChange ignores events and
     * getClusterStartupTime blocks.
     */
    private AtomicBoolean clusterInitialized = new AtomicBoolean(false);

    public ClusterStartupTimeTracker()
    {
    }

    public static synchronized IClusterStartupTimeTracker getInstance()
    {
        return (IClusterStartupTimeTracker) ClusterSingleton
                .getInstance(ClusterStartupTimeTracker.class);
    }

    public static String[] getSupportedNodeTypes()
    {
        return NodeType.MAINTENANCE_NODE_TYPES;
    }

    public static void startup()
    {
        logger.info("Registering "
                + ClusterStartupTimeTracker.class.getSimpleName() + " cluster singleton"); //$NON-NLS-1$
        // Only registers the class with the singleton framework; start() is not called from here.
        SingletonStarter.getInstance().register(ClusterStartupTimeTracker.class);
    }

    public static void shutdown()
    {
        logger.info("De-registering "
                + ClusterStartupTimeTracker.class.getSimpleName() + " cluster singleton");
        SingletonStarter.getInstance().deregister(ClusterStartupTimeTracker.class);
    }

    @Override
    public final synchronized void start()
    {
        // Peers are queried first so that an existing cluster value wins over this node's own
        // start time. For example, if a peer reports 1000 and this node started at 5000, 1000 is
        // stored and the fallback below is skipped.
        updateClusterStartupTime();
        // If the local startup time is still 0, then this must be the first ever
        // startup of the cluster,
        // so use this node's startup time.
        if (LocalStartupTimeTracker.getInstance().getClusterStartupTime() == 0)
        {
            LocalStartupTimeTracker.getInstance().setClusterStartupTime(
                    ClusterInfo.getInstance().getLocalNodeId().getStartTime());
        }
        // Runs after the value is settled, so every connected node receives the same value,
        // including nodes that still hold 0.
        broadcastClusterStartupTime();

        // Listener registration happens only after the local value exists; together with the flag
        // check in membershipChange, no event is handled before start() completes.
        ClusterInfo.getInstance().registerListener(this);
        clusterInitialized.set(true);
        // Wakes threads blocked in getClusterStartupTime. The monitor is held because start() is
        // synchronized.
        this.notifyAll();
    }

    private void broadcastClusterStartupTime()
    {
        for (NodeId nodeId : ClusterInfo.getInstance().getConnectedNodes(NodeType.ALL_NODE_TYPES))
        {
            broadcastClusterStartupTimeToNode(nodeId);
        }
    }

    private void broadcastClusterStartupTimeToNode(NodeId nodeId)
    {
        try
        {
            // Sent without waiting for a reply, unlike the sendWithResponse query. If a node is no
            // longer a member, it is logged and skipped so the loop goes on to the remaining
            // nodes.
            Messenger.getInstance().send(
                    new SetClusterStartupTime(LocalStartupTimeTracker.getInstance()
                            .getClusterStartupTime()), nodeId);
        }
        catch (NotAMemberException e)
        {
            logger.warn("Could not get the cluster startup time from node: " + nodeId); //$NON-NLS-1$
        }
    }

    private void updateClusterStartupTime()
    {
        Set<NodeId> startedNodes =
                ClusterInfo.getInstance().getConnectedNodes(NodeType.ALL_NODE_TYPES);
        // Kept across iterations, but a failed call leaves it at 0, because any nonzero answer
        // returns at once. Trace: node A throws, so the value stays 0 and the loop moves on; node
        // B answers 0 and the loop moves on; node C answers 1200, which is stored, and the method
        // returns.
        long clusterStartupTime = 0;

        for (NodeId nodeId : startedNodes)
        {
            try
            {
                // The reply is the receiver's LocalStartupTimeTracker value, cast to Long and
                // unboxed.
                clusterStartupTime =
                        (Long) Messenger.getInstance().sendWithResponse(
                                new GetClusterStartupTime(), nodeId);
            }
            catch (NotAMemberException e)
            {
                logger.warn("Could not get the cluster startup time from node: " + nodeId); //$NON-NLS-1$
            }
            catch (InterruptedException e)
            {
                logger.warn("Could not get the cluster startup time from node: " + nodeId); //$NON-NLS-1$
            }

            if (clusterStartupTime != 0)
            {
                LocalStartupTimeTracker.getInstance().setClusterStartupTime(clusterStartupTime);
                return;
            }
        }
    }

    /**
     * Synchronized on the same monitor as start(), so handling an event cannot overlap with
     * initialization.
     */
    public synchronized void membershipChange(NodeId node, State previousState, State newState)
    {
        // Only handle membership changes after start is called.
        if (!clusterInitialized.get())
        {
            return;
        }
        // Only transitions into Started send the value; every other state change is ignored.
        if (newState == State.Started)
        {
            broadcastClusterStartupTimeToNode(node);
        }
    }

    /**
     * The outer check skips locking once the tracker is initialized. The inner loop re-checks
     * after each wakeup. An interrupt does not end the wait: the exception is dropped and the
     * outer loop waits again.
     */
    @Override
    public long getClusterStartupTime()
    {
        // Wait until the cluster startup time has been initialized.
        while (!clusterInitialized.get())
        {
            try
            {
                synchronized (this)
                {
                    while (!clusterInitialized.get())
                    {
                        logger.info("Waiting for the ClusterStartupTimeTracker to initialize."); //$NON-NLS-1$
                        this.wait();
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }

        // Read outside the lock; the field behind it in LocalStartupTimeTracker is volatile.
        return LocalStartupTimeTracker.getInstance().getClusterStartupTime();
    }
}
