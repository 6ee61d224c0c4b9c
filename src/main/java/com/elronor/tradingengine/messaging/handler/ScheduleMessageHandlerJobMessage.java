/*
 * Cluster message that, when executed, loads a persisted FailoverableJob by id and schedules it
 * inside its own transaction on the current entity manager. A missing job is logged and ignored,
 * while a failure during scheduling rolls back any active transaction and is rethrown.
 */
package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.FailoverableJob;

import org.apache.log4j.Logger;

public class ScheduleMessageHandlerJobMessage extends Message {
    
	private static final Logger logger = Logger.getLogger(ScheduleMessageHandlerJobMessage.class);
	
    private long failoverableJobId;
    
    public ScheduleMessageHandlerJobMessage(long failoverableJobId)
    {
    	// Zero is treated as no job id and rejected at construction.
    	if (failoverableJobId == 0)
    	{
    		logger.warn("ScheduleMessageHandlerJobMessage created with an empty jobId"); 
    		throw new IllegalArgumentException("failoverableJobId cannot be null");
    	}
        this.failoverableJobId = failoverableJobId;
    }

	@Override
	public void execute() throws Throwable 
	{ 
		
		FailoverableJob failoverableJob = PersistenceUtil.currentEntityManager()
				.find(FailoverableJob.class, failoverableJobId);
		if (failoverableJob == null)
		{
			logger.warn("FailoverableJob with OID: " + failoverableJobId + " not found.");
			return;
		}
		if(logger.isDebugEnabled())
        {
			logger.debug("FailoverableJob job schduled: " + failoverableJobId);
        }
		
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		try
		{
			failoverableJob.schedule();
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		catch (Throwable t)
		{
			// Checked first because the failure may have come from commit, after which the
			// transaction may no longer be active.
			if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
			{
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			}
			throw t;
		}
	}
    
}
