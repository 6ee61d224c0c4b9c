package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementStatus;
import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.singleton.ISingleton;

import java.util.Map;
import java.util.Set;

/**
 * Interface exposing the required operations on the Cluster Monitor
 *
 * @param <S> Extension of the {@link IMonitoredElementStatus} which is used to determine the real status of a single monitored entity
 * @param <E> Element which is monitored. Has an ID and an optional set of properties
 */
public interface IClusterMonitor<S extends IMonitoredElementStatus, E extends MonitoredElement> extends ISingleton
{
    /**
     * Method used to update the status of a single element
     *
     * @param monitoredElement The monitored element whose status must be updated
     * @param monitoredElementStatus The new status for the elements. This status is calculated and sent here by the Node hosting the element
     */
    public void updateStatus(E monitoredElement, S monitoredElementStatus);

    /**
     * Returns the current distribution of the elements around the cluster
     *
     * @return The current distribution of the elements around the cluster. If the Map is empty it means there are no Nodes around
     */
    public Map<E, Set<NodeId>> getElementsDistribution();
}
