package com.dalrolia.b2bi.cluster.monitor.components.listeners;

import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;

/**
 * Listener that will be notified whenever any change is detected in the chosen monitored element
 */
public interface ILocalMonitoredElementManagerListener<E extends MonitoredElement> {

    /**
     * Called by the LocalMonitoredElementsManager whenever the chosen MonitoredElement has changed.
     *
     * @param monitoredElement the new monitored element, may be null
     */
    void onUpdate(E monitoredElement);

}
