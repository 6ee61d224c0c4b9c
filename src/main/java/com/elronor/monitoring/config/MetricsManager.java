/*
 * Reads the Metrics section of the monitoring configuration and starts the reporters it lists.
 * loadConfiguration sets JVM metrics and then walks each Reporter element. Every enabled reporter
 * with a name gets rate and duration units and an optional filter. JMX, CSV and Graphite reporters
 * are started on the shared Metrics instance, while the Log4J reporter is built here, held in a
 * field and writes to the stats logger. resetInstance closes that reporter and resets Metrics
 * before dropping the singleton, so the next load starts from fresh reporters.
 */
package com.elronor.monitoring.config;

import com.dalrolia.cluster.util.metrics.ExcludePatternFilter;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.cluster.util.metrics.NamePatternFilter;
import com.dalrolia.cluster.util.metrics.StartsWithPatternFilter;
import com.dalrolia.util.StringUtil;
import com.codahale.metrics.MetricFilter;
import com.elronor.monitoring.Log4JReporter;
import com.elronor.xml.Dom4jUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Class that manages all metrics reporting configuration.
 */
public class MetricsManager
{
    private static final Logger logger = Logger.getLogger(MetricsManager.class);
    /**
     * Output target of the Log4J reporter, exposed through getStatsLogger.
     */
    private static final Logger STATS_LOGGER =
            Logger.getLogger("com.elronor.monitoring.StatsMonitorThread");
    /**
     * Domain under which the JMX reporter registers its beans.
     */
    private static final String JMX_DOMAIN = "dalrolia-interchange";

    private static final String XPATH_METRICS = "./Metrics"; //$NON-NLS-1$

    private static final String MONITOR_JVM = "./MonitorJVM"; //$NON-NLS-1$

    // Reporters configuration
    private static final String XPATH_REPORTERS = "./Reporters"; //$NON-NLS-1$
    private static final String XPATH_REPORTER = "./Reporter"; //$NON-NLS-1$
    private static final String XPATH_NAME = "./@name"; //$NON-NLS-1$
    private static final String XPATH_ENABLED = "./@enabled"; //$NON-NLS-1$
    private static final String XPATH_RATE_UNIT = "./@rateUnit"; //$NON-NLS-1$
    private static final String XPATH_DURATION_UNIT = "./@durationUnit"; //$NON-NLS-1$
    private static final String XPATH_FILTER = "./Filter"; //$NON-NLS-1$
    private static final String XPATH_FILTER_TYPE = "./@type"; //$NON-NLS-1$
    private static final String XPATH_FILTER_PATTERN = "./Pattern"; //$NON-NLS-1$

    // Writer configuration
    private static final String XPATH_WRITE_INTERVAL = "./@writeInterval"; //$NON-NLS-1$
    private static final String XPATH_PATH = "./@path"; //$NON-NLS-1$

    // Graphite Writer configuration
    private static final String XPATH_HOST = "./@host"; //$NON-NLS-1$
    private static final String XPATH_PORT = "./@port"; //$NON-NLS-1$

    private static MetricsManager instance;

    /**
     * Only the Log4J reporter is referenced here, so it can be closed on reload or reset.
     */
    private Log4JReporter log4JReporter;

    private MetricsManager()
    {
    }

    public static synchronized MetricsManager getInstance()
    {
        if (instance == null)
        {
            instance = new MetricsManager();
        }
        return instance;
    }

    public static synchronized void resetInstance()
    {
        if (instance != null)
        {
            // Runs before the reference is cleared, so the old reporter is stopped before a new
            // instance can start another.
            instance.aboutToReset();
            instance = null;
        }
    }

    /**
     * Returns the logger that statistics are written to.
     *
     * @return Logger
     */
    public static Logger getStatsLogger()
    {
        return STATS_LOGGER;
    }

    protected void loadConfiguration(Element rootElement)
    {
        Element settings = (Element)rootElement.selectSingleNode(XPATH_METRICS);

        // Boolean.valueOf gives true only for "true" in any case; a missing element defaults to
        // "false".
        boolean monitorJVM = Boolean.valueOf(Dom4jUtil.getNodeText(settings, MONITOR_JVM, "false")); //$NON-NLS-1$

        Metrics.getInstance().setJvmMetrics(monitorJVM);

        loadReporters((Element) settings.selectSingleNode(XPATH_REPORTERS));
    }

    private void loadReporters(Element parent)
    {
        // Reporters start in document order. Two LOG4J entries leave only the later one running,
        // because each one closes its predecessor.
        List<?> list = parent.selectNodes(XPATH_REPORTER);
        for (Object item : list)
        {
            Element elem = (Element) item;

            String name = Dom4jUtil.getNodeText(elem, XPATH_NAME, null);
            boolean enabled = Boolean.valueOf(Dom4jUtil.getNodeText(elem, XPATH_ENABLED, "false")); //$NON-NLS-1$
            // A missing enabled attribute counts as disabled. Unnamed or blank-named reporters are
            // skipped.
            if (enabled && !StringUtil.isNullEmptyOrBlank(name))
            {
                TimeUnit rateUnit =
                        parseTimeUnit(Dom4jUtil.getNodeText(elem, XPATH_RATE_UNIT, ""), TimeUnit.SECONDS);
                TimeUnit durationUnit =
                        parseTimeUnit(Dom4jUtil.getNodeText(elem, XPATH_DURATION_UNIT, ""), TimeUnit.MILLISECONDS);
                // A null filter is passed through unchanged when no Filter element exists or its
                // type is not recognized.
                MetricFilter filter = null;
                Element filterElement = (Element) elem.selectSingleNode(XPATH_FILTER);
                if (filterElement != null)
                {
                    filter = loadFilter(filterElement);
                }
                // Names match case-insensitively; any other name is ignored without logging.
                if (name.equalsIgnoreCase("JMX")) //$NON-NLS-1$
                {
                    Metrics.getInstance().startJmxReporter(JMX_DOMAIN, filter, rateUnit,
                            durationUnit);
                }
                else if (name.equalsIgnoreCase("CSV")) //$NON-NLS-1$
                {
                    // The default path is resolved against the process working directory.
                    String path = Dom4jUtil.getNodeText(elem, XPATH_PATH, "../logs/metrics");

                    // Interval in seconds, 5 when absent.
                    int writeInterval = Dom4jUtil.getNodeInt(elem, XPATH_WRITE_INTERVAL, 5);
                    File outputPath = new File(path);
                    // mkdirs is true when the directory was just created, and isDirectory covers a
                    // directory that already exists. If the path is, say, an existing file, the
                    // CSV reporter is not started.
                    if (outputPath.mkdirs() || outputPath.isDirectory())
                    {
                        Metrics.getInstance().startCsvReporter(filter, rateUnit, durationUnit,
                                outputPath, writeInterval, TimeUnit.SECONDS);
                    }
                }
                else if (name.equalsIgnoreCase("GRAPHITE")) //$NON-NLS-1$
                {
                    String host = Dom4jUtil.getNodeText(elem, XPATH_HOST, "");
                    int writeInterval = Dom4jUtil.getNodeInt(elem, XPATH_WRITE_INTERVAL, 5);
                    int port = Dom4jUtil.getNodeInt(elem, XPATH_PORT, 0);
                    // A missing port defaults to 0, so the Graphite reporter starts only when both
                    // a non-blank host and a positive port are given.
                    if (!StringUtil.isNullEmptyOrBlank(host) && port > 0)
                    {
                        Metrics.getInstance().startGraphiteReporter(filter, rateUnit,
                                durationUnit, host, port, writeInterval, TimeUnit.SECONDS);
                    }
                }
                else if (name.equalsIgnoreCase("LOG4J")) //$NON-NLS-1$
                {
                    int writeInterval = Dom4jUtil.getNodeInt(elem, XPATH_WRITE_INTERVAL, 5);
                    // Closing the earlier reporter stops two reporters from writing the same
                    // statistics after a reload.
                    if (log4JReporter != null)
                    {
                        log4JReporter.close();
                    }
                    Log4JReporter.Builder builder =
                            Log4JReporter.forRegistry(Metrics.getInstance().getRegistry());
                    if (filter != null)
                    {
                        builder.filter(filter);
                    }
                    builder.convertRatesTo(rateUnit).convertDurationsTo(durationUnit);
                    builder.outputTo(STATS_LOGGER);

                    log4JReporter = builder.build();
                    // Reports every writeInterval seconds, 5 by default.
                    log4JReporter.start(writeInterval, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Loads a MetricFilter from the Filter element; returns null if the type is not recognized
     * @param parent the Filter element
     * @return the filter, or null
     */
    private MetricFilter loadFilter(Element parent)
    {
        // A missing type defaults to an empty string, which matches no branch, so the method
        // returns null.
        String type = Dom4jUtil.getNodeText(parent, XPATH_FILTER_TYPE, "");
        List<String> patterns = loadPatterns(parent);
        Object result = null;
        if (type.equalsIgnoreCase("Name")) //$NON-NLS-1$
        {
            result = new NamePatternFilter(patterns);
        }
        else if (type.equalsIgnoreCase("StartsWith")) //$NON-NLS-1$
        {
            result = new StartsWithPatternFilter(patterns);
        }
        else if (type.equalsIgnoreCase("Excludes")) //$NON-NLS-1$
        {
            result = new ExcludePatternFilter(patterns);
        }

        return (MetricFilter) result;
    }

    private List<String> loadPatterns(Element parent)
    {
        List<?> list = parent.selectNodes(XPATH_FILTER_PATTERN);
        List<String> patterns = new ArrayList<String>();
        for (Object item : list)
        {
            Element elem = (Element) item;
            // Each pattern is the name attribute of a Pattern element, or an empty string when
            // that attribute is missing; document order is kept.
            patterns.add(Dom4jUtil.getNodeText(elem, XPATH_NAME, ""));
        }

        return patterns;
    }

    private TimeUnit parseTimeUnit(String timeUnit, TimeUnit defaultValue)
    {
        try
        {
            // valueOf needs the exact constant name, so "SECONDS" works but "seconds" or an empty
            // string throws and falls back to the default.
            return TimeUnit.valueOf(timeUnit);
        }
        catch(Exception e)
        {
            // Fall back to the default.
        }
        return defaultValue;
    }

    private void aboutToReset()
    {
        if (log4JReporter != null)
        {
            log4JReporter.close();
            log4JReporter = null;
        }

        // Clears the shared Metrics state along with the reporters started on it.
        Metrics.getInstance().reset();
    }
}
