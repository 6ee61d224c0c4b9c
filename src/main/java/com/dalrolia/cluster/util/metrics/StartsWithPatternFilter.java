package com.dalrolia.cluster.util.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets through the metrics whose name starts with one of the prefixes.
 */
public class StartsWithPatternFilter implements MetricFilter {

	private final List<String> prefixes;

	public StartsWithPatternFilter(List<String> prefixes) {
		this.prefixes = new ArrayList<String>(prefixes);
	}

	public boolean matches(String name, Metric metric) {
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
