/*
 * Runs the cluster-wide monitor for Integrator instances as a singleton that startup registers
 * with SingletonStarter and shutdown deregisters. When the inherited start runs, onInitialization
 * executes while the base class holds its write lock: it builds the load balancer, registers a
 * gauge metric, and seeds the balancer with each existing Integrator instance whose monitoring
 * connection has a hosting node. After start marks the monitor initialized, the base class applies
 * status updates and membership changes to that balancer, and each read of the gauge renders the
 * balancer's current distribution as text.
 */
package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.b2bi.cluster.IntegratorStatus;
import com.dalrolia.b2bi.cluster.IntegratorUtil;
import com.dalrolia.b2bi.cluster.monitor.balancer.IntegratorLoadBalancerFactory;
import com.dalrolia.b2bi.cluster.monitor.messages.IntegratorTransportSettingsBroadcastMessage;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.singleton.ISingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Integrator local monitor which broadcasts information about the Backend Instances and monitor their status
 *
 */
public class IntegratorClusterMonitor extends AbstractClusterMonitor<IntegratorStatus, IntegratorInstanceTransportSettings, IntegratorTransportSettingsBroadcastMessage> implements ISingleton, IClusterMonitor<IntegratorStatus, IntegratorInstanceTransportSettings>
{
    private static final Logger logger = Logger.getLogger(IntegratorClusterMonitor.class);

    private static final String METRIC_NAME = "IntegratorClusterMonitor";

    /**
     * Static method used by the {@link SingletonStarter} to retrieve the latest active instance
     *
     * @return the singleton instance of the Integrator Cluster Monitor
     */
    public static synchronized IClusterMonitor<IntegratorStatus, IntegratorInstanceTransportSettings> getInstance()
    {
        // Looks up the instance held for this class and casts it to the monitor interface, which
        // this class implements.
        return (IClusterMonitor<IntegratorStatus, IntegratorInstanceTransportSettings>) getInstance(IntegratorClusterMonitor.class);
    }

    /**
     * Only CN is supported for monitoring the Integrator Cluster
     *
     * @return CN type
     */
    public static String[] getSupportedNodeTypes()
    {
        // A new array is built on each call, so a caller that changes it cannot affect later
        // calls.
        return new String[]{"CN"};
    }

    /**
     * Registers the Integrator Cluster monitor inside the {@link SingletonStarter}
     */
    public static void startup()
    {
        logger.info("Registering Integrator Cluster Monitor");

        // Registers the class object, not an instance.
        SingletonStarter.getInstance().register(IntegratorClusterMonitor.class);
    }

    /**
     * De-registers the Integrator Cluster monitor inside the {@link SingletonStarter}
     */
    public static void shutdown()
    {
        logger.info("De-registering Integrator Cluster Monitor");

        SingletonStarter.getInstance().deregister(IntegratorClusterMonitor.class);
    }

    /**
     * Method called when the Cluster Monitor is initialized
     *
     * @see AbstractClusterMonitor#onInitialization()
     */
    @Override
    protected void onInitialization()
    {
        logger.info("Starting the Integrator Cluster Monitor");

        // The balancer must be assigned before the update calls below and before start marks the
        // monitor initialized, because the base-class methods dereference it once initialization
        // is done.
        this.loadBalancer = IntegratorLoadBalancerFactory.newInstance();

        logger.info("Registering metrics");

        // A gauge read before start finishes blocks in getElementsDistribution until the monitor
        // is marked initialized.
        registerClusterMonitorMetrics();

        logger.info("Updating information around existing Integrator Instances");

        List<IntegratorInstance> integratorInstances = IntegratorInstance.getAllExistingIntegrators();

        for (IntegratorInstance integratorInstance : integratorInstances)
        {
            // When no node hosts the monitoring connection for this host, the result is null and
            // the instance is skipped. It then enters the distribution only through a later status
            // update.
            NodeId hostingNode = IntegratorUtil.getNodeHostingMonitoringConnection(integratorInstance.getHostName());

            if ( hostingNode != null )
            {
                // Calls the balancer directly rather than updateStatus. Here the monitor is not
                // yet initialized, so updateStatus would wait on the initialization condition,
                // which is only signalled after this method returns.
                this.loadBalancer.update(
                        integratorInstance.buildTransportSettings(hostingNode),
                        IntegratorUtil.getIntegratorStatus(integratorInstance.getHostName())
                        );
            }
        }

        logger.info("Finished updating information around existing Integrator Instances");
    }

    /**
     * Registers metric for the cluster monitor
     */
    private void registerClusterMonitorMetrics()
    {
        Metrics.getInstance().register(Metrics.getName(IntegratorClusterMonitor.METRIC_NAME, "NodesDistribution"),
                new Gauge<String>()
                {
                    @Override
                    public String getValue()
                    {
                        StringBuilder nodesDistribution = new StringBuilder();

                        // The returned map is a copy made under the base class's read lock, so
                        // iterating it below holds no lock.
                        Map<IntegratorInstanceTransportSettings, Set<NodeId>> distributedSettings = getElementsDistribution();

                        if ( distributedSettings == null )
                        {
                            return null;
                        }

                        Iterator<Map.Entry<IntegratorInstanceTransportSettings, Set<NodeId>>> integratorTransportSettingsIterator = distributedSettings.entrySet().iterator();

                        while (integratorTransportSettingsIterator.hasNext())
                        {
                            Map.Entry<IntegratorInstanceTransportSettings, Set<NodeId>> entry = integratorTransportSettingsIterator.next();

                            IntegratorInstanceTransportSettings integratorInstanceTransportSettings = entry.getKey();

                            StringBuilder linkedTEs = new StringBuilder();

                            // Node names are joined with ";" and no trailing separator. A null or
                            // empty node set leaves nothing after "=".
                            if ( entry.getValue() != null )
                            {
                                Iterator<NodeId> teNodesIterator = entry.getValue().iterator();

                                while ( teNodesIterator.hasNext() )
                                {
                                    linkedTEs.append(teNodesIterator.next().getName());

                                    if ( teNodesIterator.hasNext() )
                                    {
                                        linkedTEs.append(";");
                                    }
                                }
                            }

                            // For example, host a on port 5000 linked to nodes te1 and te2 renders
                            // as "[a:5000=te1;te2]", and a second entry is appended as
                            // ";[b:5001=]". Entries follow the map's iteration order, which is not
                            // fixed.
                            nodesDistribution.append("[")
                                .append(integratorInstanceTransportSettings.getHostName())
                                .append(":")
                                .append(integratorInstanceTransportSettings.getPort())
                                .append("=")
                                .append(linkedTEs.toString())
                                .append("]");

                            if ( integratorTransportSettingsIterator.hasNext() )
                            {
                                nodesDistribution.append(";");
                            }

                        }

                        // An empty distribution yields an empty string.
                        return nodesDistribution.toString();
                    }
        });
    }
}
