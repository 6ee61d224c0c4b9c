package com.dalrolia.cluster.util.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of metrics gathered by name, to register at once.
 */
public class DalroliaMetricSet implements MetricSet {

	private final Map<String, Metric> metrics = new LinkedHashMap<String, Metric>();

	public void addMetric(String name, Metric metric) {
		metrics.put(name, metric);
	}

	public Map<String, Metric> getMetrics() {
		return Collections.unmodifiableMap(metrics);
	}
}
