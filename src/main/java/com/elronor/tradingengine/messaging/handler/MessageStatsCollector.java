package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.stats.TimeQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to track processing statistics for individual business protocols.
 *
 */
public class MessageStatsCollector {

	public static final String RECEIPT = "Receipt";
	public static final String REJECTED = "Rejected";

	private static final String UNKNOWN = "Unknown";
	private static final String METRICS_NAME = "MessageDispatched";

	private static MessageStatsCollector instance = new MessageStatsCollector();

	private Map<String, TimeQueue> counters = new ConcurrentHashMap<String, TimeQueue>();
	
	private MessageStatsCollector() {
	}
	
	public static MessageStatsCollector getInstance() {
		return instance;
	}
		
	public void incrementMessageCount(String businessProtocolType) {
		
		// Null, empty or blank types are counted under "Unknown".
		getTimeQueue(StringUtil.isNullEmptyOrBlank(businessProtocolType) ? UNKNOWN : businessProtocolType).increment();
	}
	
	/**
	 * Returns the counter for the given business protocol, creating it and registering
	 * its metrics on first use.
	 * 
	 * @param businessProtocol
	 * @return the counter for the business protocol
	 */
	private TimeQueue getTimeQueue(String businessProtocol) {
		// The map is read outside the lock on the common path. The second check inside the lock
		// ensures each protocol gets a single TimeQueue and registers its metrics set only once.
		TimeQueue stats = counters.get(businessProtocol);
               if (stats == null) {
			synchronized (this) {
				stats = counters.get(businessProtocol);
				if (stats == null) {
					stats = new TimeQueue();
					counters.put(businessProtocol, stats);
					Metrics.getInstance().registerMetricSet(
							stats.getMetrics(Metrics.getName(METRICS_NAME, businessProtocol)));
				}
			}
		}
                
		return stats;
	}
}
