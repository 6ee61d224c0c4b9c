package com.elronor.clustercontroller.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The average leaves out the zeros before the first and after the last non-zero value. */
public class QueueStatsTest {

	@Test
	public void trailingZerosAreLeftOutOfTheAverage() {
		QueueStats stats = new QueueStats(5);
		stats.put(6);
		stats.put(0);
		stats.put(0);
		assertEquals(6, stats.getAverage());
		assertEquals(3, stats.getCountProcessed());
	}
}
