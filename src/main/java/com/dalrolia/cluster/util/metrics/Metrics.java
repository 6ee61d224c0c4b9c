/*
 * Keeps one process-wide metric registry and the reporters started on it. Metrics enter through
 * register, registerMetricSet, counter and timer, or as a group under the "jvm" prefix through
 * setJvmMetrics. Reporters are kept in a list so that reset can close them all before emptying the
 * registry. The reporter methods and reset are synchronized on the instance, which guards that
 * list.
 */
package com.dalrolia.cluster.util.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.CsvReporter;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Reporter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The metric registry of this node and the reporters that publish it.
 */
public class Metrics {

	private static final Logger logger = Logger.getLogger(Metrics.class);

	/** The prefix of the JVM metrics. */
	private static final String JVM = "jvm";

	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final Metrics instance = new Metrics();

	private final MetricRegistry registry = new MetricRegistry();

	private final List<Reporter> reporters = new ArrayList<Reporter>();

	public static Metrics getInstance() {
		return instance;
	}

	private Metrics() {
	}

	/**
	 * Joins the name and the parts with dots, leaving out null and empty parts.
	 */
	public static String getName(String name, String... names) {
		// For example, getName("jvm", "memory") gives "jvm.memory".
		return MetricRegistry.name(name, names);
	}

	public MetricRegistry getRegistry() {
		return registry;
	}

	/**
	 * Registers the metric under the name, replacing the one registered before under it.
	 */
	public <T extends Metric> T register(String name, T metric) {
		// MetricRegistry.register refuses a name already in use, so the old metric is removed
		// first; removing an unknown name simply returns false.
		registry.remove(name);
		return registry.register(name, metric);
	}

	public void registerMetricSet(MetricSet metricSet) {
		// Each entry goes through register, so a metric of the set replaces any metric already
		// held under the same name.
		for (java.util.Map.Entry<String, Metric> entry : metricSet.getMetrics().entrySet()) {
			register(entry.getKey(), entry.getValue());
		}
	}

	public boolean remove(String name) {
		return registry.remove(name);
	}

	public Counter counter(String name) {
		return registry.counter(name);
	}

	public Timer timer(String name) {
		return registry.timer(name);
	}

	/**
	 * Registers or removes the memory, garbage collector and thread metrics of the VM.
	 */
	public void setJvmMetrics(boolean enabled) {
		// Clears everything under "jvm." first, so enabling twice does not fail on names already
		// registered, and disabling only removes. A gauge set registered under "jvm.memory" stores
		// each of its gauges as "jvm.memory." followed by the gauge's own name.
		registry.removeMatching(new StartsWithPatternFilter(java.util.Collections.singletonList(JVM + ".")));
		if (enabled) {
			registry.register(getName(JVM, "memory"), new MemoryUsageGaugeSet());
			registry.register(getName(JVM, "gc"), new GarbageCollectorMetricSet());
			registry.register(getName(JVM, "threads"), new ThreadStatesGaugeSet());
		}
	}

	public synchronized void startJmxReporter(String domain, MetricFilter filter, TimeUnit rateUnit, TimeUnit durationUnit) {
		// filter(filter) turns a null filter into MetricFilter.ALL, so passing null reports every
		// metric.
		JmxReporter reporter = JmxReporter.forRegistry(registry).inDomain(domain).filter(filter(filter))
				.convertRatesTo(rateUnit).convertDurationsTo(durationUnit).build();
		reporter.start();
		reporters.add(reporter);
	}

	public synchronized void startCsvReporter(MetricFilter filter, TimeUnit rateUnit, TimeUnit durationUnit, File directory,
			long period, TimeUnit periodUnit) {
		// Locale.US fixes the number format written into the CSV files to use a dot as the decimal
		// separator, whatever the default locale is.
		CsvReporter reporter = CsvReporter.forRegistry(registry).formatFor(Locale.US).filter(filter(filter))
				.convertRatesTo(rateUnit).convertDurationsTo(durationUnit).build(directory);
		reporter.start(period, periodUnit);
		reporters.add(reporter);
	}

	public synchronized void startGraphiteReporter(MetricFilter filter, TimeUnit rateUnit, TimeUnit durationUnit, String host,
			int port, long period, TimeUnit periodUnit) {
		GraphiteReporter reporter = GraphiteReporter.forRegistry(registry).filter(filter(filter))
				.convertRatesTo(rateUnit).convertDurationsTo(durationUnit)
				.build(new Graphite(new InetSocketAddress(host, port)));
		// Sends the filtered metrics to the Graphite server at host and port once every period.
		reporter.start(period, periodUnit);
		reporters.add(reporter);
	}

	/**
	 * Stops the reporters and removes every metric.
	 */
	public synchronized void reset() {
		// Each reporter is cast to Closeable to stop it; a failing close is logged and the
		// remaining reporters are still closed.
		for (Reporter reporter : reporters) {
			try {
				((Closeable) reporter).close();
			} catch (IOException e) {
				logger.warn("Unable to stop a metrics reporter", e);
			}
		}
		reporters.clear();
		// Removes every metric, including the JVM gauges; counters and timers asked for afterwards
		// start again from zero.
		registry.removeMatching(MetricFilter.ALL);
	}

	private static MetricFilter filter(MetricFilter filter) {
		return filter == null ? MetricFilter.ALL : filter;
	}
}
