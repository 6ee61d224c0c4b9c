/*
 * Holds the single monitored element that the local node should use and pushes every change of it
 * to registered listeners. Construction checks that the local node type is supported, then
 * registers the manager for cluster membership events and lets the subclass add its listeners
 * through registerListeners and addListener. Cluster updates arrive through update, readers call
 * getMonitoredElement, and membershipChange clears the element when its controller node stops. One
 * reentrant read/write lock guards both the element and the listener list.
 */
package com.dalrolia.b2bi.cluster.monitor.components;

import com.dalrolia.b2bi.cluster.monitor.components.exceptions.MonitoredElementNotAvailableException;
import com.dalrolia.b2bi.cluster.monitor.components.listeners.ILocalMonitoredElementManagerListener;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Keeps track of the MonitoredElement to be used by the node on which it runs and notifies
 * the registered listeners whenever it changes.
 *
 * @see MonitoredElement
 * @see ILocalMonitoredElementManagerListener
 * @param <E> The object being monitored.
 */
public abstract class LocalMonitoredElementsManager<E extends MonitoredElement> implements MembershipListener {

    //=================================================================================================================
    //  Static Variables
    //=================================================================================================================

    private static final Logger logger = Logger.getLogger(LocalMonitoredElementsManager.class);

    //=================================================================================================================
    //  Instance Variables
    //=================================================================================================================

    private E monitoredElement;
    /**
     * Changed only under the write lock and iterated by notifyListeners while update holds that
     * lock, so adding a listener cannot overlap a notification.
     */
    private List<ILocalMonitoredElementManagerListener<E>> listeners =
            new LinkedList<ILocalMonitoredElementManagerListener<E>>();

    /**
     * Must be reentrant: the constructor holds the write lock while subclasses call addListener,
     * and membershipChange holds it while calling update.
     */
    private ReadWriteLock monitorLock = new ReentrantReadWriteLock();

    //=================================================================================================================
    //  Constructors
    //=================================================================================================================

    protected LocalMonitoredElementsManager() {
        // The write lock is held for the whole of init, so no update or read can see a
        // half-registered manager.
        monitorLock.writeLock().lock();
        try {
            init();
        } finally {
            monitorLock.writeLock().unlock();
        }
    }

    //=================================================================================================================
    //  Helper Methods
    //=================================================================================================================

    private void init() {
        // If getSupportedNodeTypes returns an empty array, no node matches and construction always
        // fails.
        if (!canStartOnCurrentNode()) {
            throw new RuntimeException("Invalid calling node. This instance can only be called on: " +
                    Arrays.toString(getSupportedNodeTypes()));
        }
        logger.info("Initialized LocalMonitoredElementsManager to status: " + monitoredElement);
        ClusterInfo.getInstance().registerListener(this);
        registerListeners();
    }

    /**
     * Override this method and register to all listeners that might call updates on this instance.
     */
    protected abstract void registerListeners();

    /**
     * Meant for registerListeners during construction, where the constructor already holds the
     * write lock and this re-entry succeeds.
     */
    protected void addListener(ILocalMonitoredElementManagerListener<E> localMonitorListener) {
        monitorLock.writeLock().lock();
        try {
            listeners.add(localMonitorListener);
        } finally {
            monitorLock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock of its own and relies on the caller, update, holding the write lock. An
     * exception from one listener ends the loop, so later listeners are not notified.
     */
    private void notifyListeners(E transportSettings) {
        for(ILocalMonitoredElementManagerListener<E> listener : listeners) {
            if (logger.isDebugEnabled()) {
                logger.debug("Notifying listener " + listener);
            }
            listener.onUpdate(transportSettings);
        }
    }

    //=================================================================================================================
    //  MANAGEMENT
    //=================================================================================================================

    /**
     * Replaces the monitored element and notifies all listeners, holding the write lock.
     *
     * @param transportSettings the new monitored element, may be null
     * @return false if any listener failed, true otherwise
     */
    public boolean update(E transportSettings) {
        monitorLock.writeLock().lock();
        try {
            logger.info("MonitoredElement changed from: " + monitoredElement + " to: " + transportSettings);
            // The new value is stored before notifying, so it stays in place even when a listener
            // fails and false is returned.
            monitoredElement = transportSettings;
            try {
                notifyListeners(monitoredElement);
            } catch(Exception e) {
                logger.error("Could not notify all listeners.", e);
                return false;
            }
            return true;
        } finally {
            monitorLock.writeLock().unlock();
        }
    }

    /**
     * Callers get a checked exception rather than null while no element is set, for example after
     * its controller node stopped.
     */
    public E getMonitoredElement() throws MonitoredElementNotAvailableException {
        monitorLock.readLock().lock();
        try {
            if (monitoredElement == null) {
                throw new MonitoredElementNotAvailableException("Monitored Element Details not available");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Chosen element: " + monitoredElement);
            }
            return monitoredElement;
        } finally {
            monitorLock.readLock().unlock();
        }
    }

    //=================================================================================================================
    //  Membership Actions
    //=================================================================================================================

    public void membershipChange(NodeId node, State previousState, State newState) {
        monitorLock.writeLock().lock();
        try {
            // Only a stop of the node recorded as controller clears the element; stops of other
            // nodes, or other state changes, leave it unchanged.
            if (monitoredElement != null && newState == State.Stopped && node.equals(monitoredElement.getControllerNode())) {
                // Re-acquires the already held write lock, and listeners receive null as the new
                // element.
                update(null);
            }
        } finally {
            monitorLock.writeLock().unlock();
        }
    }

    //=================================================================================================================
    //  Overrides
    //=================================================================================================================

    public abstract String[] getSupportedNodeTypes();

    /**
     * Matching is an exact, case-sensitive string comparison of the local node's type against each
     * supported type.
     */
    private boolean canStartOnCurrentNode() {
        String currentNodeType = ClusterInfo.getInstance().getLocalNodeId().getType();
        for(String supportedNode : getSupportedNodeTypes()) {
            if(currentNodeType.equals(supportedNode)) {
                return true;
            }
        }
        return false;
    }

}
