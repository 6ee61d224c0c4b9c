package com.elronor.tradingengine.transport.system.consumption;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.elronor.clustercontroller.stats.TimeQueue;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListener;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.HashMap;

import javax.persistence.EntityManager;

/**
 * Central manager of statistics for the consumption subsystem.
 */
public class ConsumptionStatsCollector implements ExchangePointListener {

	/**
	 * Singleton class
	 */
	private static ConsumptionStatsCollector instance = new ConsumptionStatsCollector();

	private static final String METRIC_NAME = "Consumption";

	/**
	 * @return stats collector
	 */
	public static ConsumptionStatsCollector getInstance() {
		return instance;
	}
	
	/**
	 * Both maps are updated together under the timeQueues lock, so each cached description has its
	 * TimeQueue entry.
	 */
	private final HashMap<Long,String> exchangePointIdToDescriptionMap = new HashMap<Long,String>(); // exchangePoint ID to description cache
	private final HashMap<String, TimeQueue> timeQueues = new HashMap<String, TimeQueue>(); // description to TimeQueue Cache

	/**
	 * Private constructor for singleton
	 */
	private ConsumptionStatsCollector() {
		super();
		ExchangePointListenerRegistry.getInstance().addExchangePointListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePointListener#notifySaved(java.util.Collection)
	 */
	public void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {

		synchronized(timeQueues) {
			for(DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {
				String oldDescription = exchangePointIdToDescriptionMap.get(exchangePointId.getObjectId());
				// Only exchange points that have recorded a consumption are tracked, so saves of
				// other exchange points are ignored.
				if(oldDescription == null) continue; // stats do not exist yet

				EntityManager entityManager = PersistenceUtil.currentEntityManager();
				ExchangePoint exchangePoint = exchangePointId.find(entityManager);
				if(exchangePoint == null) continue; // exchange point no longer exists

				String newDescription = exchangePoint.toString();
				if(!newDescription.equals(oldDescription)) { // name of exchange point changed - move time queue to new name, update cache
					// The existing TimeQueue moves to the new description, so its counts carry
					// over across the rename.
					timeQueues.put(newDescription, timeQueues.remove(oldDescription));
					exchangePointIdToDescriptionMap.put(exchangePointId.getObjectId(), newDescription);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePointListener#notifyRemoved(java.util.Collection)
	 */
	public void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {

		synchronized (timeQueues) {
			for(DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {				
				// For an id that was never tracked, description is null and the following remove
				// finds nothing.
				String description = exchangePointIdToDescriptionMap.remove(exchangePointId.getObjectId());
				timeQueues.remove(description);
			}
		}
	}
	
	/**
	 * Notify the stats collector about a message consumption
	 */
	public void incrementConsumption(ExchangePoint exchangePoint) {
		TimeQueue tq = getTimeQueue(exchangePoint);
		if(tq != null) {
			tq.increment();
		}
	}
	
	/**
	 * Get the time queue for an exchange point
	 * @param exchangePoint
	 * @return time queue
	 */
	private TimeQueue getTimeQueue(ExchangePoint exchangePoint) {
		if(exchangePoint != null) {
			// Queues are keyed by toString(), so exchange points with equal descriptions share one
			// TimeQueue.
			String description = exchangePoint.toString();
			TimeQueue timeQueue;
			synchronized (timeQueues) {
				timeQueue = timeQueues.get(description);
			}
			if(timeQueue == null) {
				synchronized (timeQueues) {
					// Checked again under the lock because another thread may have added the queue
					// since the first lookup. Without this, one description could get two queues
					// and two metric registrations.
					timeQueue = timeQueues.get(description);
					if(timeQueue == null) {
						timeQueue = new TimeQueue();
						Metrics.getInstance().registerMetricSet(timeQueue.getMetrics(Metrics.getName(METRIC_NAME, new String[]{description})));
						timeQueues.put(description, timeQueue);
						exchangePointIdToDescriptionMap.put(exchangePoint.getIdentity().getObjectId(), description);
					}
				}
			}
			return timeQueue;
		}
		return null;
	}

}
