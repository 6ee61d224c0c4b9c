/*
 * Serializable base for a monitored cluster element: the node that monitors it, an optional
 * controller node and free-form string properties that subclasses fill in. Identity covers only
 * the two nodes, so elements that differ only in properties compare equal.
 */
package com.dalrolia.b2bi.cluster.monitor.components;

import com.dalrolia.cluster.management.NodeId;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class that holds information about monitored elements inside the cluster.
 */
public abstract class MonitoredElement implements Serializable {

    /**
     * Set once by the constructor; it may be null, which equals and hashCode handle.
     */
    protected NodeId monitoringNode;
    /**
     * Null until setControllerNode is called; the local manager compares stopping nodes against
     * this value.
     */
    protected NodeId controllerNode;
    /**
     * Subclasses write through addProperty; outside readers get only the read-only view from
     * getProperties.
     */
    protected Map<String, String> properties = new HashMap<String, String>();

    protected MonitoredElement(NodeId monitoringNode) {
        this.monitoringNode = monitoringNode;
    }

    public NodeId getMonitoringNode() {
        return monitoringNode;
    }

    protected String getProperty(String key) {
        return properties.get(key);
    }

    protected void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public NodeId getControllerNode() {
        return controllerNode;
    }

    public void setControllerNode(NodeId controllerNode) {
        this.controllerNode = controllerNode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so two different subclasses are never equal even
        // with the same nodes.
        if (o == null || getClass() != o.getClass()) return false;

        MonitoredElement that = (MonitoredElement) o;

        if (monitoringNode != null ? !monitoringNode.equals(that.monitoringNode) : that.monitoringNode != null)
            return false;
        if (controllerNode != null ? !controllerNode.equals(that.controllerNode) : that.controllerNode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals and ignores properties, keeping equal elements on
        // equal hash codes.
        int result = monitoringNode != null ? monitoringNode.hashCode() : 0;
        result = 31 * result + (controllerNode != null ? controllerNode.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MonitoredElement{" +
                "monitoringNode=" + monitoringNode +
                ", controllerNode=" + controllerNode +
                ", properties=" + properties +
                '}';
    }

}
