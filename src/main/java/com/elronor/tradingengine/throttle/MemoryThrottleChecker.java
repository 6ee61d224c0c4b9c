/*
 * Engages the throttle when free heap falls below a tunable minimum. Free heap is the maximum heap
 * minus the used heap, and the minimum is given in bytes or as a percentage of the maximum heap.
 * The minimum is read again on each check, and a minimum of zero or less, which is the default,
 * turns the check off. isHalfMaxed reports an earlier warning stage at twice the minimum.
 */
package com.elronor.tradingengine.throttle;

import com.elronor.util.TuningParameters;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryThrottleChecker extends SystemThrottleChecker {

	private MemoryMXBean mbean;

	public MemoryThrottleChecker() {
		super("free memory check-2");
		mbean = ManagementFactory.getMemoryMXBean();
	}

	public boolean shouldThrottleEngage(boolean force) {
		long freeMemory = getFreeMemory();
		long minimumBytesFree = getMinimumBytesFree();
		boolean engage = (minimumBytesFree > 0 && freeMemory < minimumBytesFree);

		// The reason changes only on a transition or when forced. lastEngage is updated here
		// because SystemThrottle reads it before each call to detect transitions.
		if (engage != lastEngage || force) {
			if (engage) {
				setReason("low on memory (limit = " + minimumBytesFree + ", current = " + freeMemory + ")");
			} else {
				setReason("free memory = " + freeMemory);
			}
			lastEngage = engage;
		}

		return engage;
	}

	@Override
	public boolean isMemoryCheck() {
		return true;
	}

	public boolean isHalfMaxed() {
		boolean engage = false;
		long minimumBytesFree = getMinimumBytesFree();
		long freeMemory = getFreeMemory();
		// With a 100 MB minimum, 150 MB free is half maxed but not engaged, and 90 MB free is
		// both.
		if (minimumBytesFree > 0 && freeMemory < minimumBytesFree * 2) {
			engage = true;
		}

		return engage;
	}

	private long getFreeMemory() {
		MemoryUsage usage = mbean.getHeapMemoryUsage();
		return usage.getMax()-usage.getUsed();
	}

	private long getMinimumBytesFree() {
		String temp = TuningParameters.getInstance().getString("systemThrottle.minimumBytesFree", String.valueOf(SystemThrottle.DEFAULT_MIN_BYTES_FREE));
		if (temp == null || temp.length() == 0) {
			return SystemThrottle.DEFAULT_MIN_BYTES_FREE;
		}

		long minimumBytesFree;
		// A value of 10% with a 2,000,000,000 byte maximum heap gives a 200,000,000 byte minimum.
		// A malformed number throws NumberFormatException out of the check.
		if (temp.endsWith("%")) {
			temp = temp.substring(0, temp.length()-1);
			double pct = Double.valueOf(temp).doubleValue()/100;
			
			MemoryUsage usage = mbean.getHeapMemoryUsage();
			minimumBytesFree = (long)(usage.getMax() * pct);
		} else {
			minimumBytesFree = Long.valueOf(temp).longValue();
		}

		return minimumBytesFree;
	}
}
