package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.monitor.balancer.MonitoredElementsLoadBalancer;
import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementStatus;
import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;
import com.dalrolia.b2bi.cluster.monitor.messages.MonitoredElementUpdateMessage;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Main entry point for the operations around the Cluster monitoring. It is a Singleton.
 *
 * @param <S> Extension of the {@link IMonitoredElementStatus} which is used to determine the real status of a single monitored entity
 * @param <E> Element which is monitored. Has an ID and an optional set of properties
 * @param <M> Message which is broadcast to the other nodes when there are changes in the local monitored elements
 */
public abstract class AbstractClusterMonitor<S extends IMonitoredElementStatus, E extends MonitoredElement, M extends MonitoredElementUpdateMessage<E>> extends ClusterSingleton implements MembershipListener, IClusterMonitor<S, E>
{
    private static final Logger logger = Logger.getLogger(AbstractClusterMonitor.class.getName());

    /**
     * Main component which acts as Load Balancer of elements which must be monitored around the cluster
     */
    protected MonitoredElementsLoadBalancer<S, E, M> loadBalancer;

    /**
     * Lock used for updating the {@link #loadBalancer} or for getting the Elements Distribution information
     */
    private ReadWriteLock loadBalancerUpdateLock = new ReentrantReadWriteLock(true);

    /**
     * Locking condition used when a Cluster Monitor is not initialized fully
     */
    private Condition initializationCheck = loadBalancerUpdateLock.writeLock().newCondition();

    /**
     * We only block the requests if the cluster isn't initialized
     */
    private AtomicBoolean clusterInitialized = new AtomicBoolean(false);

    /**
     * Method used to update the status of a single element
     *
     * @param monitoredElement The monitored element whose status must be updated
     * @param monitoredElementStatus The new status for the elements. This status is calculated and sent here by the Node hosting the element
     */
    @Override
    public void updateStatus(E monitoredElement, S monitoredElementStatus)
    {
        // Waits without holding the lock afterwards, so callers that arrive during start() queue
        // here until the load balancer exists.
        waitIfNotInitialized();

        lockForUpdate();

        try
        {
            this.loadBalancer.update(monitoredElement, monitoredElementStatus);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Method notified by the Cluster Manager API when a Node changes state
     *
     * @param nodeId NodeId of the Node which has changed its state
     * @param previousState The state before the change
     * @param newState The state after the change
     *
     * @see MembershipListener#membershipChange(NodeId, State, State)
     */
    @Override
    public void membershipChange(NodeId nodeId, State previousState, State newState)
    {
        waitIfNotInitialized();

        lockForUpdate();

        try
        {
            if ( logger.isDebugEnabled() ) logger.debug("Notified node " + nodeId.getName() + " changed state from " + previousState + " to " + newState);
            this.loadBalancer.membershipChanged(nodeId, newState);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Locks the component in Write mode
     */
    protected void lockForUpdate()
    {
        this.loadBalancerUpdateLock.writeLock().lock();
    }

    /**
     * Unlocks the component (Write lock)
     */
    protected void unlock()
    {
        this.loadBalancerUpdateLock.writeLock().unlock();
    }

    /**
     * If the cluster isn't initialized wait until the operation is completed
     */
    protected void waitIfNotInitialized()
    {
        // Fast path with no locking. The flag only ever goes from false to true, so once it is
        // seen as true no wait is needed.
        if ( ! this.clusterInitialized.get() )
        {
            // The condition belongs to the write lock, so that lock must be held to await it.
            lockForUpdate();

            boolean interrupted = false;

            try
            {
                while ( ! this.clusterInitialized.get() )
                {
                    try
                    {
                        // await releases the write lock while waiting and takes it back before
                        // returning. The loop checks the flag again after every wake-up.
                        this.initializationCheck.await();
                    }
                    catch (InterruptedException ie)
                    {
                        // Interruption does not end the wait. The loop goes round and waits again
                        // until the monitor is initialized, and the interrupt status is restored afterwards.
                        interrupted = true;
                        if ( logger.isDebugEnabled() ) logger.debug("Interrupted while waiting for initialization condition");
                    }
                }
            }
            finally
            {
                unlock();

                if ( interrupted )
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Method used by the subclass to mark the class as initialized
     */
    protected void setInitialized()
    {
        // Must be called while holding the write lock, because signalAll on a Condition requires
        // its owning lock. start() calls it under that lock.
        this.clusterInitialized.set(true);
        this.initializationCheck.signalAll();
    }

    /**
     * Starts the Cluster Monitor and register the <code>this</code> as a {@link MembershipListener}
     *
     * @see com.dalrolia.cluster.singleton.ISingleton#start()
     */
    @Override
    public final void start()
    {
        // The write lock is held for the whole startup, so updates, membership changes and reads
        // that arrive meanwhile block until the load balancer is built.
        lockForUpdate();

        try
        {
            logger.info("Starting the cluster monitor");

            // The listener is registered before the load balancer is built. Notifications arriving
            // in between block in waitIfNotInitialized until setInitialized runs.
            ClusterInfo.getInstance().registerListener(this);

            onInitialization();

            setInitialized();

            logger.info("Finished starting the cluster monitor");
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Method called by the <code>start()</code> method before the monitor is marked as initialized
     */
    protected abstract void onInitialization();

    /**
     * Returns the current distribution of the elements around the cluster
     *
     * @return The current distribution of the elements around the cluster. If the Map is empty it means there are no Nodes around
     */
    @Override
    public Map<E, Set<NodeId>> getElementsDistribution()
    {
        waitIfNotInitialized();

        // The read lock lets several callers copy the distribution at once while excluding
        // updates. The lock is fair, so readers and writers are served in arrival order.
        this.loadBalancerUpdateLock.readLock().lock();

        try
        {
            // Callers get a new map they can iterate without the lock. The Set values are still
            // the same objects held by the load balancer.
            return new HashMap<E, Set<NodeId>>( this.loadBalancer.getDistributedSettings() );
        }
        finally
        {
            this.loadBalancerUpdateLock.readLock().unlock();
        }
    }
}
