/*
 * Holds an Integrator instance's trading host and port as string properties of a monitored element
 * tied to the node that monitors it. The port is stored as text and parsed back on each read.
 */
package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;
import com.dalrolia.cluster.management.NodeId;

/**
 * Represents an Integrator instance element which can be monitored and gets distributed around the cluster
 *
 * @see AbstractClusterMonitor
 */
public class IntegratorInstanceTransportSettings extends MonitoredElement
{
    private static final String HOST_KEY = "host";
    private static final String HOST_PORT = "port";

    public IntegratorInstanceTransportSettings(NodeId monitoringNode, String integratorTradingHost, int integratorTradingPort)
    {
        super(monitoringNode);

        addProperty(HOST_KEY, integratorTradingHost);
        addProperty(HOST_PORT, String.valueOf(integratorTradingPort));
    }

    public String getHostName()
    {
        return getProperty(HOST_KEY);
    }

    public int getPort()
    {
        // Throws NumberFormatException if the stored value is not a decimal integer.
        return Integer.parseInt(getProperty(HOST_PORT));
    }
}
