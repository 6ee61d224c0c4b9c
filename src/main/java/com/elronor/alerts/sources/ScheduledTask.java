package com.elronor.alerts.sources;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.task.Task;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Task that executes a {@link Schedulable}.
 */
public class ScheduledTask extends Task
{
    private static final Logger logger = Logger.getLogger(ScheduledTask.class);

    private Schedulable schedulable;
    /**
     * cancel only sets this flag. The schedulable must check isCancelled itself before doing work.
     */
    private volatile boolean isCancelled = false;



    /**
     * Create a task for the given schedulable.
     *
     * @param schedulable
     *            the schedulable
     */
    public ScheduledTask(Schedulable schedulable) {
        this.schedulable = schedulable;
    }



    /**
     * Mark the task as cancelled.
     */
    public void cancel() {
        isCancelled = true;
    }



    @Override
    public void execute() {
    	// Load a fresh copy through the stored data store identity and work with that one.
    	if(schedulable instanceof TimeLapseSource) {
    		EntityManager dsm = PersistenceUtil.currentEntityManager();
	    	DataStoreIdentity<Schedulable> dsi = DataStoreIdentity.getDataStoreIdentity(schedulable);
	    	if(dsi != null) {
	    		Schedulable tempSchedulable = dsi.find(dsm);
	    		if(tempSchedulable == null) {
	    			logger.warn("Scheduled source no longer exists in the data store, skipping execution");
	    			return;
	    		}
	    		((TimeLapseSource)schedulable).copyIntoTransient((TimeLapseSource)tempSchedulable);
	    		schedulable = tempSchedulable;
	    	}
    	}
        schedulable.execute();
    }


    public boolean isCancelled() {
        return isCancelled;
    }
}
