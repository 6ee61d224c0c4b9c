/*
 * Runs one alert definition at runtime as a chain of triggers: start takes the definition's
 * initial trigger and creates and starts an active source for each of its trigger source
 * definitions, recording in a map which definition each active source came from. When a source
 * fires, fire stops every running source, stores the source data tagged with the current
 * condition, performs the enabled actions of the definition that fired and moves to that
 * definition's next trigger. It then starts that trigger's sources, or ends the alert when no
 * trigger or source remains. The definition is looked up by id on every use, and trigger source
 * definitions are reloaded from the current entity manager before use.
 */
package com.elronor.alerts;

import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.sources.EventSource;
import com.elronor.alerts.sources.ScheduleSource;
import com.elronor.alerts.sources.TriggerSource;
import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents the runtime processing of a particular AlertDefinition.
 * 
 */

public class ActiveAlert
{

	private static final Logger logger = Logger.getLogger("com.elronor.alerts.ActiveAlert");
    /**
     * Key under which fire appends the condition string of the trigger that holds the firing
     * source definition.
     */
    public final static String CONDITION_INDICATOR = "AlertCondition";
	
    /**
     * Only the id is held; getAlertDefinition resolves it through AlertDefinitionsManager on each
     * call, so it can yield null once the definition is gone.
     */
    private String alertDefId;

    /**
     * Null until start runs, and reset to null by fire when the fired definition has no next
     * trigger.
     */
    private Trigger curTrigger;
    /**
     * Filled by startTriggerSources and emptied by stopTriggerSources; fire looks up the source it
     * receives here to learn which definition fired.
     */
    private transient Map<TriggerSource, TriggerSourceDefinition> curTriggerSources = new HashMap<TriggerSource, TriggerSourceDefinition>();
    /**
     * Only the first fire of this instance may restart the alert definition.
     */
    private boolean isInitialTrigger = true;

    private List<SourceData> sourceData = new ArrayList<SourceData>();

    private boolean isEnded = false;
    /**
     * -1 means no limit on restarts.
     */
    private int maxFireAlert = -1;
    private int countFireAlert;

    /**
     * Reset to -1 each time startTriggerSources runs, so a value set through the setter lasts only
     * until the next trigger starts.
     */
    private transient long expressionDocTypeId = -1L;

    /**
     * Read by start to decide whether in-process records for a partner status alert are deleted.
     */
    private transient boolean wasSatisfied;
    /**
     * Cache for containsScheduleSource: -1 not yet computed, 0 no schedule source, 1 found.
     */
    private transient int isScheduledAlert = -1;
    
    /**
     * Only stores the settings; no source runs until start is called.
     */
    ActiveAlert(AlertDefinition alertDef, int maxFireAlert, boolean wasSatisfied)
    {
    	if (logger.isDebugEnabled())
    	{
	    	logger.debug(
	    		"Constructor called, alertDef name=" + 
	    		alertDef.getName() +
	    		", desc=" + 
	    		alertDef.getDescription() +
	    		", type=" +
	    		alertDef.getType()
	    		);
    	}
        this.alertDefId = alertDef.getId();
        this.maxFireAlert = maxFireAlert;
        this.wasSatisfied = wasSatisfied;
    }
    
    /**
     * maxFireAlert of 0 means the first fire never restarts the definition, because the check
     * becomes 1 < 0.
     */
    public static ActiveAlert newInstanceForJUnitTesting(AlertDefinition ad)
    {
    	return new ActiveAlert(ad, 0, false);
    }
   
    public void addSourceData(SourceData sourceData) {
        this.sourceData.add(sourceData);
    }
    
    /**
     * Later fire calls return null at once because isEnded is set; sources are not stopped here,
     * since fire has already stopped them or started none.
     */
    private void end()
    {
    	AlertDefinition alertDef = getAlertDefinition();
    	
		if (logger.isDebugEnabled())
		{
	    	logger.debug(
	    		"end called, alertDef name=" + 
	    		alertDef.getName() +
	    		", desc=" + 
	    		alertDef.getDescription()
	    		);
		}
		this.isEnded = true;

		alertDef.removeActiveAlert(this);
    }
    
    public void setExpressionDocTypeId(long expressionDocTypeId)
    {
        this.expressionDocTypeId = expressionDocTypeId;
    }
    
    public long getExpressionDocTypeId()
    {
        return this.expressionDocTypeId;
    }

    /**
     * Follows the same chain as getActiveExpression, taking from each trigger the first non-null
     * next trigger among its definitions; for initial trigger A leading to B, and B leading
     * nowhere, the result is [condition of A, condition of B].
     */
    public List<String> getAllAlertDefConditions() {
    	List<String> alertDefConditions = new ArrayList<String>();
        Collection<TriggerSourceDefinition> col;
    	
        Trigger temp = getAlertDefinition().getInitialTrigger(); 
        while(temp != null) {
        	String cond = temp.getConditionString();
        	alertDefConditions.add(cond);
        	col = temp.getTriggerSourceDefinitions();
            temp = getNextTrigger(col);
        }
        
    	return alertDefConditions;
    }
    
    public synchronized Expression fire(TriggerSource triggerSource, SourceData sourceData)
    {
        if (this.isEnded)
        {
            return null;
        }

        Expression nextExpression = null;
        
        AlertDefinition alertDef = getAlertDefinition();
        if (alertDef == null) {
        	logger.warn("Tried to fire AlertDef that was null");
        	return null;
        }
        
		if (logger.isDebugEnabled())
		{
	    	logger.debug(
	    		"fire called, alertDef name=" + 
	    		alertDef.getName() +
	    		", desc=" + 
	    		alertDef.getDescription() +
			", type=" +
			alertDef.getType()
	    		);
		}

		// Null when the source is not in the map, for example after stop; then no actions run and
		// the alert ends below.
		TriggerSourceDefinition curTriggerDef = this.curTriggerSources.get(triggerSource);
		
		logger.debug("Reload the current TriggerSourceDefinition using the current data store");
		if (curTriggerDef != null) {
			// The id is a string parsed with Long.valueOf, so it must be numeric.
			curTriggerDef = PersistenceUtil.currentEntityManager().find(TriggerSourceDefinition.class, Long.valueOf(curTriggerDef.getId()));
		}

        // Done before the sources are stopped and before the map is cleared.
        sourceData.appendData(CONDITION_INDICATOR, getActiveExpression(alertDef, curTriggerDef));

        // Stop all trigger sources for this alert
        this.stopTriggerSources();
 
		// Stays true unless a schedule source finds an in-process record for this definition.
		boolean toberfeired = true;
        
        if (curTriggerDef != null && triggerSource instanceof ScheduleSource) {
        	
        	// Is there an in-process instance of this alert?
        	InprocessAlert inProAlert = InprocessAlert.getFirstInprocessAlert(alertDef.getId());
        	
        	if (inProAlert != null) {

        		// Don't perform actions
        		toberfeired = false;
        		// Removing the record means only this one scheduled fire skips its actions.
        		inProAlert.remove();
        	}
        } // if 
        	

        if (this.isInitialTrigger) 
        {
			if (logger.isDebugEnabled())
			{
		    	logger.debug("isInitialTrigger=" + isInitialTrigger);
			}

        	this.isInitialTrigger = false;
        	// restart the alert definition unless the fire limit has been reached
            if (curTriggerDef != null && (maxFireAlert == -1 || ++countFireAlert < maxFireAlert)) 
            {
                logger.debug("about to call alertDef.start()");
            	// This local shadows the field; the restart always passes true.
            	boolean wasSatisfied = true;
                alertDef.start(wasSatisfied);
                logger.debug("finished call to alertDef.start()");
            }
        }
        
        // The data is kept even when actions are skipped for an in-process schedule.
        this.addSourceData(sourceData);

        // Perform actions only when the trigger source definition is known
        if (curTriggerDef != null) {
        	
        	if (toberfeired) 
        	{
				if (logger.isDebugEnabled())
				{
		        	logger.debug(
		        		"calling performActions() for " + 
		        		alertDef.getName()
		        		);
				}
				// Only the actions of the definition that fired run, not those of its sibling
				// definitions in the same trigger.
				this.performActions(curTriggerDef.getAlertActions());
			}

            // The next trigger comes from the fired definition, so different sources of one
            // trigger can lead down different branches.
            this.curTrigger = curTriggerDef.getNextTrigger();
        } else {
            this.curTrigger = null;
        }
        
        if (this.curTrigger == null) {
        	logger.debug("calling end() 1");
            this.end();
        } else {
        	logger.debug("calling startTriggerSources()");
            nextExpression = startTriggerSources();
            // Empty when every next definition was null, had no trigger source, or created no
            // active source.
            if (this.curTriggerSources.isEmpty()) {
            	logger.debug("calling end() 2");
                this.end();
            }
        }
		logger.debug("exiting fire()");
        
        // Expression of the last EventSource started, or null if none was started or the alert
        // ended.
        return nextExpression;
    }
    
    public boolean containsScheduleSource() {
        // Computed once from curTrigger at the time of the first call and never recomputed, even
        // after fire moves to another trigger.
        if (this.isScheduledAlert == -1) {
            if (this.curTrigger != null) {
                List<TriggerSourceDefinition> list = this.curTrigger.getTriggerSourceDefinitions();
                for (TriggerSourceDefinition sourceDef : list) {
                    TriggerSource ts = sourceDef.getTriggerSource();
                    if (ts instanceof ScheduleSource) {
                        this.isScheduledAlert = 1;
                        break;
                    }
                }
            }
            if (this.isScheduledAlert == -1)
                this.isScheduledAlert = 0;
        }
        if (this.isScheduledAlert == 1) {
            return true;
        } else
            return false;
    }

    /**
     * Invokes each enabled action; failures are logged and do not stop the others.
     * @param actions
     */
    private void performActions(Collection<AbstractAlertAction> actions) {
    	// With Log4j a null actions collection would throw here or in the loop, before any action
    	// runs.
    	if (logger.isDebugEnabled()) {
    		logger.debug("Number of actions to perform = "+actions.size());
    	}
    	
        for (AbstractAlertAction action : actions) {
            // An action runs only when enabled and not internally disabled.
            if (action.isEnabled() && !action.isInternallyDisabled()) {
                try {
                	if (logger.isDebugEnabled()) {
                		logger.debug("Action invoke on "+action.getClass().toString());
                	}
                    action.invoke(this);
                }
                catch (Exception e) {
                	logger.error("Failed to invoke AlertAction: "+action.getClass().getName(), e);
                }
            }
        }
    }
    
    /**
     * Returns the condition of the first trigger in the chain whose definitions contain
     * triggerSrc, or an empty string when the chain holds no match; the reloaded instance must be
     * found by contains.
     */
    private String getActiveExpression(AlertDefinition alertDef, TriggerSourceDefinition triggerSrc)
    {
        // get the expression currently being processed
        Trigger temp = alertDef.getInitialTrigger(); 
        while(temp != null) {
            Collection<TriggerSourceDefinition> col = temp.getTriggerSourceDefinitions();
            if (col.contains(triggerSrc) )
            {
            	if (logger.isDebugEnabled())
            	{
	            	logger.debug("Found condition: " + temp.getConditionString());
            	}
            	
            	return temp.getConditionString();
            }
            else
            {
                temp = this.getNextTrigger(col);
            }
        }
        
        return "";
    }  
    /**
     * Definitions are checked in collection order, and the first non-null next trigger wins.
     */
    private Trigger getNextTrigger(Collection<TriggerSourceDefinition> triggerSources)
    {
    	for (TriggerSourceDefinition def : triggerSources) 
    	{
            Trigger trigger = def.getNextTrigger();
            if (trigger != null)
            	return trigger;
        }
        return null;
    }
    
    public AlertDefinition getAlertDefinition()
    {
        return AlertDefinitionsManager.getInstance().getAlertDefinition(this.alertDefId);
    }
    
    public List getSourceData()
    {
		if (logger.isDebugEnabled())
		{
        	logger.debug("Create unmodifiable list copy of source data");
		}
        // The returned list is a read-only view, so later addSourceData calls show through it.
        return Collections.unmodifiableList(this.sourceData);
    }
    
    void start()
    {
        
        if (this.getAlertDefinition() == null) {
            logger.warn("Not starting this ActiveAlert due to null AlertDefinition; alertDefId="+this.alertDefId);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting new ActiveAlert "+this.getAlertDefinition().getName()+" "+this.getAlertDefinition().getType());
            }
            
            this.curTrigger = this.getAlertDefinition().getInitialTrigger();
            
            if (this.curTrigger == null) {
                // With no initial trigger nothing starts and the alert is not marked ended.
                return;
            }
            // For a satisfied partner status alert, remove any InprocessAlert
            if (this.wasSatisfied && this.getAlertDefinition().isAlertTypePartnerStatus()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing previous inprocess alert: "+this.getAlertDefinition().getName());
                }
                // Deletes in-process records for this definition id so a stale one cannot suppress
                // the next scheduled actions.
                InprocessAlert.deleteAnyAlertDefinitionId(this.getAlertDefinition().getId());
            }
            
            this.startTriggerSources();
            // Primes the schedule cache while curTrigger is still the initial trigger.
            this.containsScheduleSource();
        }
    }
    
    private Expression startTriggerSources()
    {
        List<TriggerSourceDefinition> list = this.curTrigger.getTriggerSourceDefinitions(); 
        if (logger.isDebugEnabled()) {
        	logger.debug("Number of trigger sources = " + list.size());
        }
        
        this.expressionDocTypeId = -1;
        Expression nextExpression = null;
        TriggerSourceDefinition tempNextDef;
        
        for (TriggerSourceDefinition nextDef: list) 
        {
            if (nextDef == null) {
                logger.warn("Skipping null TriggerSourceDefinition object; condition="+this.curTrigger.getConditionString());
                continue;
            }
            
            // Reload the definition from the current data store when it has an id
            if (nextDef.getId() != null && nextDef.getId().length() != 0) {
                logger.debug("Reload the current TriggerSourceDefinition object using the current data store");
                // Falls back to the given instance when the lookup finds nothing.
                tempNextDef = PersistenceUtil.currentEntityManager().find(TriggerSourceDefinition.class, Long.valueOf(nextDef.getId()));
                if (tempNextDef != null) {
                    nextDef = tempNextDef;
                } else {
                    logger.warn("Refreshed TriggerSourceDefinition object was null so will not be used; condition="+this.curTrigger.getConditionString());
                }
            } else {
                logger.warn("Not getting fresh TriggerSourceDefinition object due to null getID(); condition="+this.curTrigger.getConditionString());
            }
            
            TriggerSource nextSource = nextDef.getTriggerSource(); 
            if (nextSource == null) {
                logger.warn("Skipping this TriggerSourceDefinition object due to null TriggerSource; condition="+this.curTrigger.getConditionString());
                continue;
            }
            
            if (logger.isDebugEnabled()) {
            	logger.debug("Create an active "+nextSource.getClass().toString());
            }
            // Sources that create no active instance are skipped and left out of the map.
            TriggerSource activeSource = nextSource.createActiveSource(this);
            if (activeSource != null) {
                // Keyed by the active instance, since that is the object fire later receives.
                this.curTriggerSources.put(activeSource, nextDef);
                if (logger.isDebugEnabled()) {
                	logger.debug("Start the active source for "+activeSource.getClass().toString());
                }
                activeSource.startActiveSource(this.getAlertDefinition());
                if (activeSource instanceof EventSource){
                    // When several event sources start, the last one's expression is returned.
                    nextExpression = ((EventSource)activeSource).getExpression();
                }
            }
        }
        return nextExpression;
    }
    
    /**
     * Unlike end, this does not detach the alert from its definition.
     */
    void stop()
    {
		if (logger.isDebugEnabled())
		{
        	logger.debug("stop called, alertDef=" + this.getAlertDefinition().getDescription());
		}

        this.stopTriggerSources();
        this.isEnded = true;
    }
    
    private void stopTriggerSources()
    {
        for (TriggerSource ts: this.curTriggerSources.keySet()) 
        {
			if (logger.isDebugEnabled())
			{
            	logger.debug("Stopping " + ts.getClass().toString());
			}
            
            ts.stopActiveSource();
        }
        
		// Cleared after stopping so a later fire from a stale source finds no definition and
		// performs no actions.
		this.curTriggerSources.clear();
    }

    /**
     * Takes the first definition in HashMap iteration order, which is unspecified when several
     * sources run; with an empty map iter.next throws NoSuchElementException.
     */
    public TriggerSource getDocumnetSource(){
        Collection<TriggerSourceDefinition> coll = this.curTriggerSources.values();
        Iterator<TriggerSourceDefinition> iter = coll.iterator();
        
        TriggerSourceDefinition tsd = iter.next();
        // Reloads by getJpaId rather than by the string id used elsewhere.
        tsd = PersistenceUtil.currentEntityManager().find(TriggerSourceDefinition.class, tsd.getJpaId());
        return tsd.getTriggerSource();
    }
}
