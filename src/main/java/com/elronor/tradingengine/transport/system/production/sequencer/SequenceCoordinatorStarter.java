/*
 * Starts and stops the sequence coordinator as a cluster service. Startup also registers a
 * SequenceModifierMBean over JMX and exposes two of its attributes, the current and the oldest
 * active sequences, as metric gauges.
 */
package com.elronor.tradingengine.transport.system.production.sequencer;

import com.dalrolia.cluster.util.jmx.JmxHelper;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.JmxAttributeGauge;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

import javax.management.ObjectName;

/**
 * The ServiceStarter implementation for the {@link SequenceCoordinator} class
 *
 */
public class SequenceCoordinatorStarter implements ServiceStarter {
    private static final String METRIC_NAME = "SequenceCoordinator";

    public SequenceCoordinatorStarter() {
    }

    @Override
    public void start() throws Exception {
        SequenceCoordinator.startup();

        // The gauges below read their attributes through this same object name, so all three name
        // strings must stay identical or the metrics will not reach this MBean.
        JmxHelper.register(new SequenceModifierMBean(), "dalrolia-interchange:name=SequenceModifier");
        // CurrentActiveSequences Metric
        Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "CurrentActiveSequences"),
                new JmxAttributeGauge(new ObjectName("dalrolia-interchange:name=SequenceModifier"), "CurrentActiveSequences"));

        // OldestActiveSequences Metric
        Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "OldestActiveSequences"),
                new JmxAttributeGauge(new ObjectName("dalrolia-interchange:name=SequenceModifier"), "OldestActiveSequences"));
    }

    @Override
    public void stop() throws Exception {
        SequenceCoordinator.shutdown();
    }
}
