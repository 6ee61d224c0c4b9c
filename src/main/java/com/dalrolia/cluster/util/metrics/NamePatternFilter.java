/*
 * Lets a metric through when its whole name matches one of the regular expressions, which are
 * compiled once in the constructor. For example, "jvm" does not pass "jvm.gc.count" but "jvm\..*"
 * does, and an empty list passes nothing.
 */
package com.dalrolia.cluster.util.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lets through the metrics whose whole name matches one of the regular expressions.
 */
public class NamePatternFilter implements MetricFilter {

	private final List<Pattern> patterns = new ArrayList<Pattern>();

	public NamePatternFilter(List<String> patterns) {
		for (String pattern : patterns) {
			this.patterns.add(Pattern.compile(pattern));
		}
	}

	public boolean matches(String name, Metric metric) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}
}
