package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementStatus;
import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;
import com.dalrolia.cluster.management.NodeId;

/**
 * When a node is elected to host a monitored element it is started a {@code LocalMonitoredElementsManager} which will monitor the status of the element and will notify about updates of its status
 *
 * Obviously the status monitoring and therefore notification for changes can be quite specific depending on the type of the status changes that must be catched
 * In order to hide these details and allow generic handling of the elements around the entire cluster the nodes will wrap additional information around the ever changing status in order to be sent and stored on all the nodes of the cluster
 *
 * The interface exposes the following operations
 *
 * <ul>
 *  <li>Status Changed notification</li>
 *  <li>Monitored Element creation</li>
 *  <li>Get local Node Id</li>
 * </ul>
 *
 * @param <S> The specializaton of the status for the current element
 * @param <E> The element which will be monitored and broadcasted around the cluster
 */
public interface IMonitoredElementsHostController<E extends MonitoredElement, S extends IMonitoredElementStatus>
{
    /**
     * Method called by the nodes delegated to monitor the status changes of a single element. We cannot assume anything about when this method will be called
     * @param previousStatus Null if this is the first status for a monitored element
     * @param newStatus The new status of the element
     */
    public void notifyStateChange(S previousStatus, S newStatus);

    /**
     * Buid an element which needs to be monitored around the cluster
     * @return The element to be monitored
     */
    public E buildMonitoredElement();

    /**
     * Method allowing the host controller to return to the Local Monitoring Manager the ID of the Node hosting the component
     * @return The ID of the local Node
     */
    public NodeId getLocalNode();
}
