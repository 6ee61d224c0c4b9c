/*
 * Serves alert definitions from the current entity manager, keeps lists of active alerts per
 * definition id, and publishes alert-system metrics through one shared instance. The constructor
 * registers two gauges and seven TimeQueue metric sets under the "AlertSystem" name. The
 * add...Count methods feed those queues as events happen. The active-alert map is read and changed
 * inside methods that synchronize on the instance. resetInstance swaps in a new instance, which
 * runs the constructor and its metric registration again.
 */
package com.elronor.alerts;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.elronor.clustercontroller.stats.TimeQueue;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 *	A singleton that gives access to the alert definitions, the active alerts and the alert system metrics
 */
public class AlertDefinitionsManager
{
	private static final Logger logger = Logger.getLogger("com.elronor.alerts.AlertDefinitionsManager");

	private static final String METRIC_NAME = "AlertSystem";

	/**
	 * Created eagerly when the class loads; only resetInstance replaces it.
	 */
	private static AlertDefinitionsManager					theInstance				= new AlertDefinitionsManager();

	/**
	 * Keys are alert definition ids. An entry is created on first request by getActiveAlerts and
	 * dropped by removeActiveAlerts, both under this object's monitor.
	 */
	private Map<String, Collection<ActiveAlert>> 	activeAlerts			= new HashMap<String, Collection<ActiveAlert>>();

	/**
	 * Each queue is assigned once in the constructor. totalEvents is bumped together with
	 * documentEvents and with messageEvents, so it counts both kinds.
	 */
	private volatile TimeQueue totalEvents;
	private volatile TimeQueue documentEvents;
	private volatile TimeQueue messageEvents;
	private volatile TimeQueue alertsFired;
	private volatile TimeQueue actionsFired;
	private volatile TimeQueue cumulativeActiveAlerts;
	private volatile TimeQueue outOfOrderDocumentEvents;

	private AlertDefinitionsManager()
	{	
		// Reports the number of ids in the active-alert map, not the number of stored definitions.
		// An id is counted from its first getActiveAlerts call until it is removed.
		Metrics.getInstance().register(Metrics.getName(METRIC_NAME, new String[]{"ConfiguredAlerts"}),
			new Gauge<Integer>(){
				@Override
				public Integer getValue() {
					return Integer.valueOf(activeAlerts.size());
				}
			});
		// Delegates to InprocessAlert, so this count is independent of the activeAlerts map.
		Metrics.getInstance().register(Metrics.getName(METRIC_NAME, new String[]{"ActiveAlerts"}),
			new Gauge<Long>(){
				@Override
				public Long getValue() {
					return Long.valueOf(InprocessAlert.getAllInprocessAlertsCount());
				}
			});
		// Each queue is built first and then its metric set is registered under "AlertSystem" plus
		// its own sub-name.
		cumulativeActiveAlerts = new TimeQueue();
		Metrics.getInstance().registerMetricSet(cumulativeActiveAlerts.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"TotalActiveAlerts"})));
		totalEvents = new TimeQueue();
		Metrics.getInstance().registerMetricSet(totalEvents.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"TotalEvents"})));
		documentEvents = new TimeQueue();
		Metrics.getInstance().registerMetricSet(documentEvents.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"DocumentEvents"})));
		messageEvents = new TimeQueue();
		Metrics.getInstance().registerMetricSet(messageEvents.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"MessageEvents"})));
		alertsFired = new TimeQueue();
		Metrics.getInstance().registerMetricSet(alertsFired.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"AlertsFired"})));
		actionsFired = new TimeQueue();
		Metrics.getInstance().registerMetricSet(actionsFired.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"ActionsFired"})));
		outOfOrderDocumentEvents = new TimeQueue();
		Metrics.getInstance().registerMetricSet(outOfOrderDocumentEvents.getMetrics(Metrics.getName(METRIC_NAME,
			new String[]{"OutOfOrderDocumentEventsCaught"})));
	}
	
	public AlertDefinition getAlertDefinition(String alertDefId)
	{
		if (alertDefId != null) 
		{
			// The string id is converted to the Long primary key. A null id skips the lookup and
			// returns null.
			Long decodedAlertDef = FortifyValidator.getValidLong(alertDefId);
			logger.debug("Reload the AlertDefinition object" + decodedAlertDef + " from the current data store manager");
			// JPA find returns null when no row has this key.
			return getEntityManager().find(AlertDefinition.class, decodedAlertDef);
		}
		return null;
	}
	
	public Collection<AlertDefinition> getAlertDefinitions()
	{
		EntityManager manager = getEntityManager();
		LegacyQuery<AlertDefinition> query = PersistenceUtil.createLegacyQuery(manager, AlertDefinition.class);
		// Results are ordered by type, then by name within each type.
		query.appendAscendingOrder("type");
		query.appendAscendingOrder("name");
		return query.execute();
	}
		
	public Collection<AlertDefinition> getAlertDefinitionsByType(String type)
	{
		EntityManager manager = getEntityManager();
		LegacyQuery<AlertDefinition> query = PersistenceUtil.createLegacyQuery(manager, AlertDefinition.class);
		// Only definitions whose type equals the argument are returned, ordered by name.
		query.appendEQ("type", type);
		query.appendAscendingOrder("name");
		return query.execute();
	}
	
	public synchronized EntityManager getEntityManager() {
		return PersistenceUtil.currentEntityManager();
	}
	
	public static AlertDefinitionsManager getInstance()
	{
		return theInstance;
	}
	
	/**
	 * The old instance's active-alert map is discarded along with it.
	 */
	public static void resetInstance()
	{
		theInstance = new AlertDefinitionsManager();
	}
	
	private int getPercentFreeMemory()
	{
		// Multiplying before dividing keeps integer precision. For example, 67108864 free of
		// 268435456 total gives 6710886400 / 268435456 = 25.
		return (int) (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory());
	}
	
	private String getFreeMemoryState()
	{
		// With 25% free and 268435456 bytes total, this gives "(25%/262144k)".
		return "(" + getPercentFreeMemory() + "%/" + Runtime.getRuntime().totalMemory() / 1024 + "k)";
	}
	
	public void addDocumentEventsCount() {
		documentEvents.increment();
		totalEvents.increment();
	}
	
	public void addMessageEventsCount() {
		messageEvents.increment();
		totalEvents.increment();
	}
	
	public void addAlertsFiredCount() {
		alertsFired.increment();
	}
	
	public void addActionsFiredCount() {
		actionsFired.increment();
	}
	
	public void addCumulativeActiveAlerts() {
		cumulativeActiveAlerts.increment();
	}
	
	public void addOutOfOrderAlertRelatedDocumentEventsCount() {
		outOfOrderDocumentEvents.increment();
	}
	
	/**
	 * Returns the list stored in the map, so additions by one caller are seen by later callers for
	 * the same id. Asking for an unknown id stores a new empty list under it.
	 */
	public synchronized Collection<ActiveAlert> getActiveAlerts(String id)
	{
		Collection<ActiveAlert> active = activeAlerts.get(id);
		if(active == null){
			active = new LinkedList<ActiveAlert>();
			activeAlerts.put(id, active);
		}
		return active;
	}
		
	/**
	 *	Drops the in-process and active alerts of the given alert definition
	 */
	void removeActiveAlerts(String id) {
		// The in-process alerts are deleted outside the monitor. Only the map removal is
		// synchronized.
		InprocessAlert.deleteAnyAlertDefinitionId(id);
		synchronized (this) {
			activeAlerts.remove(id);
		}
	}
}
