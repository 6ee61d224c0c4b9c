/*
 * Runs at service start-up to log host, JVM and classpath details to the stats logger. It then
 * touches the monitoring configuration and registers database-pool and data-cache metrics. stop
 * does nothing, so anything registered in start stays registered.
 */
package com.elronor.monitoring;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.JmxAttributeGauge;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.monitoring.config.MetricsManager;
import com.elronor.monitoring.config.MonitoringConfiguration;
import com.elronor.persistence.providers.jpa.openjpa.PartitionedDataCacheStats;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.sql.SQLException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class StatsMonitorThreadStarter implements ServiceStarter {

    private static final Logger logger = Logger.getLogger(StatsMonitorThreadStarter.class);

    public StatsMonitorThreadStarter() {
    }

    /**
     * Start-up details are logged before the metrics are installed. A failure in the metrics steps
     * therefore cannot keep them out of the log.
     */
    public void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting StatsMonitorThreadStarter");
        }
        logStartupInfo(MetricsManager.getStatsLogger());

        // Only the side effect of obtaining the instance matters here; the returned configuration
        // is discarded.
        MonitoringConfiguration.getInstance();

        /* install DB connection pool metrics */
        installDbConnectionPoolMetrics();

        //instrument PartitionedDataCacheStats cache metrics
        PartitionedDataCacheStats.installCacheMetrics();

        logger.info("StatsMonitorThreadStarter started");
    }

    /**
     * Metrics registered in start are left in place when the service stops.
     */
    public void stop() throws SQLException {
    }

    private void installDbConnectionPoolMetrics()
    {
        /* DB connection pool stats */
        try
        {
            // Each gauge reads the named attribute of the pool MBean through JMX when it is
            // sampled, not now. Both gauges use a constant ObjectName, so the catch below only
            // guards a malformed name.
            Metrics.getInstance().register(Metrics.getName("DatabaseConnectionPool",
                new String[] {"TotalLeased"}),
                new JmxAttributeGauge(new ObjectName("com.jolbox.bonecp:type=BoneCP"), "TotalLeased"));
            Metrics.getInstance().register(Metrics.getName("DatabaseConnectionPool",
                    new String[] {"TotalFree"}),
                    new JmxAttributeGauge(new ObjectName("com.jolbox.bonecp:type=BoneCP"), "TotalFree"));
        }
        catch (MalformedObjectNameException e)
        {
            logger.error("Error installing database jmx stats", e);
        }
    }
    /**
     * log operating system, jvm, classpath and boot classpath information
     */
    private void logStartupInfo(Logger logger) {
        logger.info(getOperatingSystemInfo());
        logger.info(getJVMInfo());
        logger.info(getClassPath());
        logger.info(getBootClassPath());
    }

    private String getOperatingSystemInfo() {

        StringBuilder sb = new StringBuilder("Operating System Info:");
        OperatingSystemMXBean mBeanOS = ManagementFactory.getOperatingSystemMXBean();
        sb.append(" Arch: ").append(mBeanOS.getArch());
        sb.append(", Name: ").append(mBeanOS.getName());
        sb.append(", Version: ").append(mBeanOS.getVersion());
        sb.append(", Number of Processors: ").append(mBeanOS.getAvailableProcessors());
        return sb.toString();
    }

    private String getJVMInfo() {

        StringBuilder sb = new StringBuilder("JVM Info:");
        RuntimeMXBean mBeanRuntime = ManagementFactory.getRuntimeMXBean();
        sb.append(" Name: ").append(mBeanRuntime.getVmName());
        sb.append(", Vendor: ").append(mBeanRuntime.getVmVendor());
        sb.append(", Version: ").append(mBeanRuntime.getVmVersion());

        return sb.toString();
    }

    private String getClassPath() {

        // The value is the whole classpath string, and on large installations it can make a very
        // long log line.
        return "ClassPath: " + ManagementFactory.getRuntimeMXBean().getClassPath();

    }

    private String getBootClassPath() {

        // Java 9 and later have no boot class path, and asking for it throws.
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        return "Boot ClassPath: " + (runtime.isBootClassPathSupported() ? runtime.getBootClassPath() : "not supported");

    }

}
