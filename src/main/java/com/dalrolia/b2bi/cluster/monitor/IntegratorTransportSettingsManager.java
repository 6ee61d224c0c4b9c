package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.monitor.components.LocalMonitoredElementsManager;
import com.dalrolia.b2bi.cluster.monitor.components.exceptions.MonitoredElementNotAvailableException;
import com.dalrolia.b2bi.cluster.monitor.components.listeners.IntegratorMonitoringSystemThrottleChecker;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.elronor.tradingengine.transport.b2bi.transfers.IntegratorTransferQueue;

/**
 * This status manager will monitor the local status of the Integrator Connections
 */
public class IntegratorTransportSettingsManager extends LocalMonitoredElementsManager<IntegratorInstanceTransportSettings>
{
    /**
     * Reference to the singleton instance
     */
    private static IntegratorTransportSettingsManager statusChecker = new IntegratorTransportSettingsManager();

    /**
     * Uses the same metric prefix string as IntegratorClusterMonitor.
     */
    private static final String METRIC_NAME = "IntegratorClusterMonitor";

    /**
     * Register locally some metrics in order to know the result of the Operations
     */
    private IntegratorTransportSettingsManager()
    {
        // The only instance is created eagerly in a static field, so this gauge is registered
        // once, when the class is initialized.
        registerLocalNodeMetrics();
    }

    private void registerLocalNodeMetrics()
    {
        Metrics.getInstance().register(Metrics.getName(IntegratorTransportSettingsManager.METRIC_NAME, "AssignedIntegratorTransportSettings"),
            new Gauge<String>()
            {
                @Override
                public String getValue()
                {
                    IntegratorInstanceTransportSettings transportSettings;

                    try
                    {
                        transportSettings = getInstance().getMonitoredElement();
                    }
                    catch (MonitoredElementNotAvailableException e)
                    {
                        // A node with no assigned element reports an empty string instead of
                        // failing the metric read. An assigned one reports the integrator
                        // "host:port", for example "hostA:5000".
                        transportSettings = null;
                    }

                    return transportSettings != null ? transportSettings.getHostName() + ":" + transportSettings.getPort() : "";
                }
            }
                );
    }

    /**
     * Static method used to get the instance of the IntegratorTransportSettingsManager
     *
     * @return The singleton instance of the IntegratorTransportSettingsManager
     */
    public static IntegratorTransportSettingsManager getInstance()
    {
        return IntegratorTransportSettingsManager.statusChecker;
    }

    /**
     * Return the transport settings monitored by the local node
     *
     * @return The local integrator transport settings
     */
    @Override
    public IntegratorInstanceTransportSettings getMonitoredElement() throws MonitoredElementNotAvailableException
    {
        return super.getMonitoredElement();
    }

    /**
     * Only TE nodes are supported for managing the Integrator transport settings
     *
     * @return TE type
     */
    @Override
    public String[] getSupportedNodeTypes()
    {
        return new String[]{"TE"};
    }

    @Override
    protected void registerListeners()
    {
        addListener(IntegratorMonitoringSystemThrottleChecker.getInstance());
        addListener(IntegratorTransferQueue.getInstance());
    }
}
