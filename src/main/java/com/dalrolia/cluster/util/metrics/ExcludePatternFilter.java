package com.dalrolia.cluster.util.metrics;

import com.codahale.metrics.Metric;

import java.util.List;

/**
 * Lets through the metrics whose name matches none of the regular expressions.
 */
public class ExcludePatternFilter extends NamePatternFilter {

	public ExcludePatternFilter(List<String> patterns) {
		super(patterns);
	}

	@Override
	public boolean matches(String name, Metric metric) {
		return !super.matches(name, metric);
	}
}
