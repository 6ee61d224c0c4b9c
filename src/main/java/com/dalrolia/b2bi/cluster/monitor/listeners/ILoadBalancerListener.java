package com.dalrolia.b2bi.cluster.monitor.listeners;

import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;

/**
 * Listener that will be called whenever a MonitoredElement is added / removed.
 *
 * @see MonitoredElement
 *
 * @param <E> The MonitoredElement class.
 */
public interface ILoadBalancerListener<E extends MonitoredElement> {

    /**
     * Called on registration of the listener.
     */
    void onRegistration();

    /**
     * Called whenever a MonitoredElement is made available.
     *
     * @param monitoredElement the added element
     */
    void onInstanceAdded(E monitoredElement);

    /**
     * Called whenever a MonitoredElement has been removed or is not available anymore.
     *
     * @param monitoredElement the removed element
     */
    void onInstanceRemove(E monitoredElement);

}
