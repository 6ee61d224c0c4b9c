package com.elronor.clustercontroller.stats;

import com.dalrolia.cluster.util.metrics.DalroliaMetricSet;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Counts events per minute of the day in 1440 slots, which are reused each day. One shared thread
 * moves the running count into its slot when the minute changes.
 */
public class TimeQueue {
	
	/**
	 * A single roller thread serves every instance. It is created and started when this class
	 * loads.
	 */
	private static final TimeQueueMinuteRoller timeQueueMinuteRoller = new TimeQueueMinuteRoller();

	private static final int MINUTES_PER_HOUR = 60;
	private static final int MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR;
	
	private HashMap<Integer, Integer> minuteCounts;
	private Calendar currentTime;
	private int currentMinute; // minute of the day
	private int currentMinuteCount = 0;
	private int total = 0;
	
	public TimeQueue() {
		minuteCounts = new HashMap<Integer, Integer>(MINUTES_PER_DAY);
		// Every slot is pre-filled with 0, so the getters can unbox minuteCounts.get without a
		// null check.
		for (int i = 0; i < MINUTES_PER_DAY; i++) {
			minuteCounts.put(i, 0);
		}
		currentTime = Calendar.getInstance();
		// Minute of the day, 0..1439. For example, 14:05 gives 14*60+5 = 845.
		currentMinute = (currentTime.get(Calendar.HOUR_OF_DAY)
			* MINUTES_PER_HOUR) + currentTime.get(Calendar.MINUTE);
		timeQueueMinuteRoller.registerTimeQueue(this);
	}
	
	private synchronized void rollTime(long timeStamp) {

		currentTime.setTimeInMillis(timeStamp);
		int nowMinute = (currentTime.get(Calendar.HOUR_OF_DAY)
			* MINUTES_PER_HOUR) + currentTime.get(Calendar.MINUTE);

		if (nowMinute != currentMinute) {
		    /* The slot for the new minute still holds the count from a day
		     * ago; move it into the running total before reusing the slot.
		     */
			total += minuteCounts.get(nowMinute);
			minuteCounts.put(nowMinute, 0);
			minuteCounts.put(currentMinute, currentMinuteCount);
			currentMinuteCount = 0;
			currentMinute = nowMinute;
		}
	}
	
	/**
	 * Returns the number of operations that occurred in the last minute.
	 * Since it's possible that the current minute is only a few seconds old the
	 * last full minute will be the minute prior to the current one.
	 */
	public synchronized int getPerMinute() {
		// Wraps at midnight: at minute 0 this reads slot 1439.
		int index = currentMinute - 1;
		if (index < 0) {
			index = MINUTES_PER_DAY - 1;
		}
		return minuteCounts.get(index);
	}
	
	/**
	 * Returns the number of operations over the last hour.
	 */
	public synchronized int getPerHour() {
		int hourCount = 0;
		// The slot for currentMinute stays 0 until the next roll stores its count. So this sums
		// the completed minutes before it, wrapping past midnight.
		for (int i = 0; i < MINUTES_PER_HOUR; i++) {
			int marker = currentMinute - i;
			if (marker < 0) {
				marker += MINUTES_PER_DAY;
			}
			hourCount += minuteCounts.get(marker);
		}
		return hourCount;
	}
	
	public synchronized int getPerDay() {
		int perDayCount = 0;

		for (int i = 0; i < MINUTES_PER_DAY; i++) {
		    perDayCount += minuteCounts.get(i);
		}

		return perDayCount;
	}

	public synchronized int getTotal() {
		
		// Day slots, counts aged out of them, and the unrolled current minute are disjoint, so
		// nothing is counted twice.
		return (getPerDay() + total + currentMinuteCount);
	}

	public synchronized void increment() {
		currentMinuteCount += 1;
	}
	
	public synchronized void bump(int additionalCount) {
		currentMinuteCount += additionalCount;
	}

    public synchronized void bump(long additionalCount) {
        // The compound assignment narrows the long to int implicitly. Values outside int range
        // wrap.
        currentMinuteCount += additionalCount;
    }

	/**
	 * <p> This thread is tasked with rolling times for TimeQueue. It runs every
	 * 30 seconds so that each minute change is picked up.</p>
	 *
	 */
	private static class TimeQueueMinuteRoller extends Thread {
		
		private ArrayList<TimeQueue> timeQueues;
		
		public TimeQueueMinuteRoller() {
			
			super("Stats-TimeQueueMinuteRoller");
			timeQueues = new ArrayList<TimeQueue>();
			start();
		}

		public void registerTimeQueue(TimeQueue timeQueue) {
			
			synchronized(timeQueues) {
				timeQueues.add(timeQueue);
			}
		}

		/**
		 * The list lock is held for a whole pass, so registerTimeQueue waits until the pass
		 * finishes. Interrupts are ignored and the loop never exits.
		 */
		public void run() {
			while (true) {
				synchronized (timeQueues) {
					for (TimeQueue queue : timeQueues) {
						queue.rollTime(System.currentTimeMillis());
					}
				}
				try {
					sleep(30000);
				} catch (InterruptedException ie) {}
			}
		}
	}

	/**
	 * 
	 * @param name
	 *            Should be the top-most name in the metric completion i.e.
	 *            com.elronor.clustercontroller.management.
	 *            MonitoringServiceImpl.connectionsReceived.current
	 * @return set of metrics under the name prefix name
	 */
	public MetricSet getMetrics(String name) {
	
		// Each gauge calls the synchronized getter on every read, so reported values are live
		// rather than captured here.
		DalroliaMetricSet metricSet = new DalroliaMetricSet();
		
		metricSet.addMetric(Metrics.getName(name, new String[] {"PerMinute"}), new Gauge<Integer>() {

			@Override
			public Integer getValue() {

				return getPerMinute();
			}
		});
		metricSet.addMetric(Metrics.getName(name, new String[] {"PerHour"}), new Gauge<Integer>() {

			@Override
			public Integer getValue() {

				return getPerHour();
			}
		});
		metricSet.addMetric(Metrics.getName(name, new String[] {"PerDay"}), new Gauge<Integer>() {

			@Override
			public Integer getValue() {

				return getPerDay();
			}
		});
		metricSet.addMetric(Metrics.getName(name, new String[] {"Total"}), new Gauge<Integer>() {

			@Override
			public Integer getValue() {

				return getTotal();
			}
		});


		return metricSet;
	}
}
