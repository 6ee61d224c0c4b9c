/*
 * Checks that UnitOfTime, built from milliseconds or days, keeps exact whole counts and converts
 * them back to days and to an hours:minutes:seconds string.
 */
package com.elronor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Whole counts keep every millisecond, also beyond what a float holds exactly. */
public class UnitOfTimeTest {

	@Test
	public void largeWholeCountsAreStoredExactly() {
		// 20000001 lies above 2^24, past which a float cannot hold every whole number, so a
		// float-backed sum could lose the added millisecond.
		assertEquals(20000001L, UnitOfTime.createMilliseconds(20000000L).add(UnitOfTime.createMilliseconds(1)).toMilliseconds());
		assertEquals(365L * 24 * 60 * 60 * 1000, UnitOfTime.createDays(365).toMilliseconds());
	}

	@Test
	public void largeCountsReadBackInTheirUnits() {
		assertEquals(365, UnitOfTime.getTimespan(UnitOfTime.createDays(365)));
		// 694947979 ms is 193 h, 2 min and 27.979 s, so the hours field goes past 24 and does not
		// wrap into days.
		assertEquals("193:02:27.979", UnitOfTime.createMilliseconds(694947979L).toTimeString());
	}
}
