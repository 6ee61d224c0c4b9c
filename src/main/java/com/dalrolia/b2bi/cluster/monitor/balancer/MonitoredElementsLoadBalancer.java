/*
 * Keeps the electable monitored elements in a distributor and mirrors each change to a
 * ClusterMonitorController, which sends element assignments to cluster nodes. Callers feed update
 * with an element and its status: a null or non-operational status removes the element, and an
 * operational one not yet held adds it. Only when the distributor really changes are the
 * controller and then the registered listeners told, in that order. membershipChanged drops the
 * elements a stopped hosting node was monitoring before forwarding the change to the controller.
 * Subclasses supply the message factory and the hosting node type.
 */
package com.dalrolia.b2bi.cluster.monitor.balancer;

import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementFactory;
import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementStatus;
import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;
import com.dalrolia.b2bi.cluster.monitor.listeners.ILoadBalancerListener;
import com.dalrolia.b2bi.cluster.monitor.messages.MonitoredElementUpdateMessage;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.haboob.util.IElementsDistributor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Load balance monitor tasks across the participating cluster nodes.
 */
public abstract class MonitoredElementsLoadBalancer<S extends IMonitoredElementStatus, E extends MonitoredElement, M extends MonitoredElementUpdateMessage<E>> {
    public enum ACTION_TYPE {
        ADD, REMOVE
    }

    private static final Logger logger = Logger.getLogger(MonitoredElementsLoadBalancer.class);
    private Set<ILoadBalancerListener<E>> loadBalancerListeners = new HashSet<ILoadBalancerListener<E>>();
    private IElementsDistributor<E> elementsDistributor;
    protected ClusterMonitorController<E, M> clusterMonitorController;

    protected MonitoredElementsLoadBalancer(IElementsDistributor<E> elementsDistributor) {
        this.elementsDistributor = elementsDistributor;
        // The abstract factory method runs here, inside the base constructor, before any subclass
        // field is set, so an implementation must not rely on its own fields; the controller holds
        // no distributor and is handed this one on each call.
        this.clusterMonitorController = new ClusterMonitorController<E, M>(getClusterMonitorControllerFactory());
    }

    /**
     * Receives figures local or remotely all cluster participants in order to load balance monitoring tasks among the cluster participating nodes.
     * 
     * @param monitoredElement
     *            The identifier of the monitored element
     * @param monitoredStatus
     * @return true if the element was added to or removed from the electable instances
     */
    public boolean update(E monitoredElement, S monitoredStatus) {
        // The element is stamped with the local node id before any check, so it is changed even
        // when update ends up returning false.
        wrapClusterMonitorInfo(monitoredElement);

        if (logger.isDebugEnabled()) {
            logger.debug("Considering cluster monitor node info to: " + monitoredElement);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Considering instance: " + monitoredElement + " with status: " + monitoredStatus);
        }
        // A null status is treated like a non-operational one; membershipChanged passes null to
        // force a removal through this path.
        if (monitoredStatus == null || !monitoredStatus.isOperational()) {
            // If remove reports no change, nothing is told and the method falls through to return
            // false without the "No action" log.
            if (elementsDistributor.remove(monitoredElement)) {
                clusterMonitorController.onInstanceRemove(monitoredElement, elementsDistributor);
                notifyListeners(monitoredElement, ACTION_TYPE.REMOVE);
                logger.info("Removed monitored instance " + monitoredElement + " from the electable instances");
                return true;
            }
        } else if (monitoredStatus.isOperational() && !elementsDistributor.contains(monitoredElement)) {
            if (elementsDistributor.add(monitoredElement)) {
                // The controller runs first, so listeners are notified after the new element has
                // been offered to nodes with no local monitoring element.
                clusterMonitorController.onInstanceAdded(monitoredElement, elementsDistributor);
                notifyListeners(monitoredElement, ACTION_TYPE.ADD);
                logger.info("Added monitored instance " + monitoredElement + " to the electable instances");
                return true;
            }
        } else {
            logger.info("No action done on the electable instances");
        }

        return false;
    }

    public void registerListener(ILoadBalancerListener<E> loadBalancerListener) {
        if (logger.isDebugEnabled()) {
            logger.debug("Registering load balancer listener: " + loadBalancerListener);
        }
        // onRegistration is called before the add, so registering a listener equal to one already
        // held calls it again while it is still notified only once per change.
        loadBalancerListener.onRegistration();
        loadBalancerListeners.add(loadBalancerListener);
    }

    public void unRegisterListener(ILoadBalancerListener loadBalancerListener) {
        if (logger.isDebugEnabled()) {
            logger.debug("Un-registering load balancer listener: " + loadBalancerListener);
        }
        loadBalancerListeners.remove(loadBalancerListener);
    }

    private void notifyListeners(E integratorInstance, ACTION_TYPE actionType) {
        for (ILoadBalancerListener<E> loadBalancerListener : loadBalancerListeners) {
            switch (actionType) {
            case ADD:
                loadBalancerListener.onInstanceAdded(integratorInstance);
                break;

            case REMOVE:
                loadBalancerListener.onInstanceRemove(integratorInstance);
                break;

            default:
                logger.warn("Unsupported load balancer action");
                break;
            }
        }
    }

    public void membershipChanged(NodeId nodeId, State newState) {
        // Removal needs the element's monitoring node to equal the stopped NodeId itself, and only
        // a node of the hosting type triggers it.
        if (newState == State.Stopped && getMonitoredElementHostingNodeType().equals(nodeId.getType())) {
            Collection<E> monitoredInstances = elementsDistributor.getElements();
            for (E monitoredInstance : monitoredInstances) {
                if (monitoredInstance.getMonitoringNode().equals(nodeId)) {
                    // A null status sends each matching element through the removal branch of
                    // update, which lets the controller hand that element's nodes a newly elected
                    // element.
                    update(monitoredInstance, null);
                }
            }
        }

        // Every change reaches the controller, which ignores node types outside its factory's
        // update types.
        clusterMonitorController.clusterMembershipChange(nodeId, newState, elementsDistributor);
    }

    /**
     * Factory responsible to report update to the nodes belonging to the cluster-monitor of these node specific properties.
     * 
     * @return the cluster monitor controller factory
     */
    protected abstract IMonitoredElementFactory<E, M> getClusterMonitorControllerFactory();

    public abstract String getMonitoredElementHostingNodeType();

    /**
     * Sets the local node as the controller node of the monitored element.
     * 
     * @param monitoredElement
     */
    private void wrapClusterMonitorInfo(E monitoredElement) {
        monitoredElement.setControllerNode(ClusterInfo.getInstance().getLocalNodeId());
    }

    /**
     * This is the controller's own map, so changes made through it alter the tracked assignments.
     */
    public Map<E, Set<NodeId>> getDistributedSettings() {
        return clusterMonitorController.getDistributedSettings();
    }
}
