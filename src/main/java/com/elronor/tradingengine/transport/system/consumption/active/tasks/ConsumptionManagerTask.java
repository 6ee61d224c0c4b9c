/*
 * A self-rescheduling periodic task that drives consumption for one exchange point. Each run
 * reloads the exchange point and invokes a ConsumptionManager unless the system throttle reports
 * the system maxed. It then schedules itself again after the exchange point's polling interval.
 * stop ends the cycle at the next check of the flag.
 */
package com.elronor.tradingengine.transport.system.consumption.active.tasks;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionManager;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

public class ConsumptionManagerTask extends Task
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.tasks.ConsumptionManagerTask");

    private DataStoreIdentity<ExchangePoint> exchangePointId;
    /**
     * Set by stop; checked both before any work starts and again before rescheduling.
     */
    private boolean stopped = false;

    public ConsumptionManagerTask(DataStoreIdentity<ExchangePoint> exchangePointId)
    {
        this.exchangePointId = exchangePointId;
    }

    @Override
    public String getName()
    {
        return "ConsumptionManagerTask";
    }

    @Override
    public int getPriority()
    {
        // Returns the smallest int value as this task's priority.
        return Integer.MIN_VALUE;
    }
    
    public void execute()
    {
        if (!stopped)
        {
            ExchangePoint exchangePoint = exchangePointId.find(PersistenceUtil.currentEntityManager());
            if(exchangePoint == null)
            {	
            	logger.warn("ExchangePoint with id " + exchangePointId.getObjectId() + " could not be found");
            	// Returning here skips the try block and its schedule call, so a missing exchange
            	// point ends the cycle for good.
            	return;
            }
            // Read on each run, so a changed polling interval takes effect from the next
            // scheduling.
            UnitOfTime consumptionInterval = exchangePoint.getConsumptionProps().getPollingInterval();
            logger.debug("Scheduling next ConsumptionManagerTask in: " + consumptionInterval.toSeconds() + " seconds");

            try
            {
            	// When the system is maxed, this run does no work but is still rescheduled.
            	if (!SystemThrottle.getInstance().isSystemMaxed())
            	{
            		if (logger.isDebugEnabled())
	                {
	                    logger.debug("Invoking the ConsumptionManager for " + exchangePoint.toString());
	                }
	                ConsumptionManager consumptionManager = new ConsumptionManager(exchangePoint);
	                consumptionManager.invoke();
            	}
            }
            finally
            {
                // Checked again because stop may be called while the manager runs; this finally
                // block also reschedules when invoke throws an unchecked exception.
                if (!stopped)
                {
                	schedule(consumptionInterval);
                }
            }     
        }
    }

    public void stop()
    {
        stopped = true;
    }
}
