/*
 * Runs stored alert definitions as a cluster singleton for node types CN, TE and TX. startup and
 * shutdown register and deregister the class with SingletonStarter. The start and stop methods
 * start or stop every enabled definition. start may first wait for the TE alert system to report
 * readiness, and afterwards seeds three system properties with defaults when they are absent.
 * updateAlert and deleteAlert reload a definition by numeric id and stop it before restarting or
 * removing it. Deleting also removes every action reachable through the definition's trigger
 * chain.
 */
package com.elronor.alerts;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 *	Starts, stops, updates and deletes alert definitions as a cluster singleton
 */
public class AlertDefinitionsSingleton extends ClusterSingleton implements IAlertDefinitionsSingleton
{	
	private static final Logger	logger = Logger.getLogger(AlertDefinitionsSingleton.class);
	
	/**
	 * Written by alertSystemStartupCompleted and polled by start. It is volatile so the polling
	 * thread sees a write made by another thread.
	 */
	private volatile boolean 			alertSystemStartupCompleted;

    public static String[] getSupportedNodeTypes()
    {
    	return new String[]{"CN", "TE", "TX"}; 
    }

    public static synchronized IAlertDefinitionsSingleton getInstance()
    {
    	// Looks up the instance through ClusterSingleton and exposes it as the interface type.
    	return (IAlertDefinitionsSingleton)getInstance(AlertDefinitionsSingleton.class);
    }
        
	public static void startup()
	{
		SingletonStarter.getInstance().register(AlertDefinitionsSingleton.class);
	}
	
	public static void shutdown()
	{
		SingletonStarter.getInstance().deregister(AlertDefinitionsSingleton.class);
	}
		
	public void start()
	{				
		// The wait applies only when TE is licensed. It polls once a second and leaves early once
		// the flag is set; after 60 polls start continues anyway. An interrupt only cuts the
		// current sleep short.
		if(LicenseManager.getInstance().isTeLicensed()){
			for(int i = 0; i < 60 && alertSystemStartupCompleted == false; i++){ // Wait up to 60 seconds for the Alert System on the TE to finish starting up.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {}
			}
		}
		
		if(logger.isInfoEnabled()) logger.info("Starting alerts cluster singleton");
		  
		// Loads every stored definition, unordered. Enabled ones start with wasSatisfied false,
		// unlike updateAlert, which passes true.
		LegacyQuery query =  PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),AlertDefinition.class);
        Collection alertDefs = query.execute();
        
        for (Iterator iter = alertDefs.iterator(); iter.hasNext();)
        {
        	AlertDefinition nextDef = (AlertDefinition) iter.next();
        	if(nextDef.isEnabled()){
        		boolean wasSatisfied = false;
        		nextDef.start(wasSatisfied);
        	}
        }
		query.close();
        
		// Each of the three properties is written only when it has no value, each in its own
		// transaction. Existing values are kept. The defaults are 60, 60 and "DocumentDate".
		String outOfOrderDocs = SystemProperties.getValueAsString(Constants.OUT_OF_ORDER_ALERT_CHECK_SECONDS);
		if (outOfOrderDocs == null)
		{
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			SystemProperties.setValue(Constants.OUT_OF_ORDER_ALERT_CHECK_SECONDS, Constants.DEFAULT_OUT_OF_ORDER_ALERT_SECONDS);
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		
		String latencyAlertCheck = SystemProperties.getValueAsString(Constants.LATENCY_ALERT_CHECK_SECONDS);
		if (latencyAlertCheck == null)
		{
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			SystemProperties.setValue(Constants.LATENCY_ALERT_CHECK_SECONDS, Constants.DEFAULT_LATENCY_ALERT_SECONDS);
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}

		String dateAttributeName = SystemProperties.getValueAsString(Constants.DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES);
		if (dateAttributeName == null)
		{
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			SystemProperties.setValue(Constants.DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES, Constants.DEFAULT_DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES);
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		
       	if(logger.isInfoEnabled()) logger.info("Finished starting alerts cluster singleton");
	}
	
	public void stop()
	{
       	// -- Stop all active alerts
		if(logger.isInfoEnabled()) logger.info("Stopping alerts cluster singleton");
       	// Uses the manager's type and name ordered list. Only enabled definitions are stopped,
       	// mirroring start.
       	Collection alertDefs = AlertDefinitionsManager.getInstance().getAlertDefinitions();
       	for (Iterator iter = alertDefs.iterator(); iter.hasNext();)
		{
       		AlertDefinition nextDef = (AlertDefinition) iter.next();
       		if (nextDef.isEnabled()){
            	nextDef.stop();
       		}
		}		
	}

	/* (non-Javadoc)
	 * @see com.elronor.alerts.IAlertDefinitionsSingleton#alertSystemStartupCompleted()
	 */
	public void alertSystemStartupCompleted() {
		alertSystemStartupCompleted = true;
	}
	
	/**
	 * Loads the definition through the current entity manager
	 */
	private AlertDefinition getAlertDefinitionFromSingleton(String alertDefId)
	{
		// Reload the definition from the database
		return PersistenceUtil.currentEntityManager().find(AlertDefinition.class, Long.valueOf(alertDefId));
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.alerts.IAlertDefinitionsSingleton#deleteAlert(java.lang.String)
	 */
	public void deleteAlert(String alertDefId)
	{
		//Get the alertDefinition
		AlertDefinition alertDef = getAlertDefinitionFromSingleton(alertDefId);
		// An id with no stored definition makes the call a no-op. A non-numeric id fails earlier
		// in Long.valueOf.
		if(alertDef == null)
			return;
		
		// We are deleting this def here
		EntityManager entityManager = PersistenceUtil.getEntityManager(alertDef);
		// Without an entity manager for the definition, nothing is stopped or deleted.
		if (entityManager == null)
			return;
		
		// Cached entities of that manager are evicted before the definition is stopped, its
		// actions deleted and the definition itself removed, in that order.
		PersistenceUtil.evictAll(entityManager);
		
       	alertDef.stop();
       	
       	// Prior to removing alert, check to see if the alert has any actions
       	deleteActions(alertDef);
		alertDef.remove();
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.alerts.IAlertDefinitionsSingleton#updateAlert(java.lang.String)
	 */
	public void updateAlert(String alertDefId)
	{
		// Reload the definition from the database
		AlertDefinition alertDef = getAlertDefinitionFromSingleton(alertDefId);
		if(alertDef == null)
			return;
				
		// The running definition is stopped before its state is reloaded. It is restarted only if
		// it is still enabled, so an update that disables it just leaves it stopped.
		alertDef.stop();
		
		// Refresh the definition before restarting it
		alertDef.refreshDeep();
		
		if (alertDef.isEnabled())
		{
			boolean wasSatisfied = true;
			alertDef.start(wasSatisfied);
		}
    }
		
	/**
	 * Looks for any actions associated with the alert and deletes them.
	 */
	private void deleteActions(AlertDefinition alertDef)
	{
		// Walks the trigger chain, gathering the actions of every source definition of each
		// trigger. The walk continues from the next trigger of the last source definition in each
		// list, and ends when that is null or the list is empty.
		Trigger trigger = alertDef.getInitialTrigger();
		// Used as a set, so an action shared by several source definitions is removed only once.
		HashMap<AbstractAlertAction,Boolean> mapActions = new HashMap<AbstractAlertAction,Boolean>();
		
		while(trigger != null)
		{
			List<TriggerSourceDefinition> list = trigger.getTriggerSourceDefinitions();
			trigger = null;
			for(TriggerSourceDefinition tsd : list)
			{
				List<AbstractAlertAction> actions = tsd.getAlertActions();
				for(AbstractAlertAction action : actions)
					mapActions.put(action,Boolean.TRUE);
				trigger = tsd.getNextTrigger();
			}
		}
		Set<AbstractAlertAction> set = mapActions.keySet();
		Iterator<AbstractAlertAction> iterActions = set.iterator();
		 
		// A transaction is opened only when at least one action was found. All removals share one
		// commit.
		if(iterActions.hasNext())
		{
			EntityManager manager = PersistenceUtil.currentEntityManager();
			manager.getTransaction().begin();
			
			while(iterActions.hasNext()){
				manager.remove(iterActions.next());
			}
			
			manager.getTransaction().commit();
		}
	}
}
