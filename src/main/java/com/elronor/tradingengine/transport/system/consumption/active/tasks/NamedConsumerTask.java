/*
 * Consumes a given list of poll results for one exchange point and user. execute reloads the
 * exchange point by identity, builds a Consumer through ConsumerFactory and passes the list to a
 * NamedConsumerDriver. When the exchange point is gone or no consumer can be built, the list is
 * passed to PollResultManager for removal instead.
 */
package com.elronor.tradingengine.transport.system.consumption.active.tasks;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumerFactory;
import com.elronor.tradingengine.transport.system.consumption.active.NamedConsumerDriver;
import com.elronor.tradingengine.transport.system.consumption.active.PollResultManager;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.util.task.Task;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class NamedConsumerTask extends Task
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.tasks.NamedConsumerTask");

    private DataStoreIdentity<ExchangePoint> exchangePointId;
    private DataStoreIdentity exchangePointUserId;
    /**
     * Raw list of results from an earlier poll, kept as given and handed either to
     * PollResultManager or to the driver.
     */
    private List pollResults;

    public NamedConsumerTask(ExchangePoint exchangePoint, DataStoreIdentity exchangePointUserId, List pollResults)
    {
        // Stores only the identity; the entity is looked up again when the task runs.
        this.exchangePointId = DataStoreIdentity.getDataStoreIdentity(exchangePoint);
        this.exchangePointUserId = exchangePointUserId;
        this.pollResults = pollResults;        
    }    
    public void execute()
    {
    	EntityManager manager = PersistenceUtil.currentEntityManager();
        // A null result means the exchange point no longer exists in the current persistence
        // context.
        ExchangePoint exchangePoint = exchangePointId.find(manager);
        if (exchangePoint == null)
        {
            logger.warn("ExchangePoint could not be found: " + exchangePointId);
            // Only the poll results are removed on this path; the exchange point user stays
            // registered in ExchangePointUsers.
            PollResultManager.getInstance().remove(exchangePointId, pollResults);
            return;
        }
       
        Consumer transportClientWrapper;
        try
        {
            transportClientWrapper = ConsumerFactory.getConsumer(exchangePoint);
        }
        catch (TransportException e)
        {
            // Both the user and the poll results are released before the failure is published and
            // logged, and no driver is created.
            ExchangePointUsers.remove(exchangePointUserId);
            PollResultManager.getInstance().remove(exchangePointId, pollResults);
            String errorstr = "Unable to create the TransportClientWrapper for " + exchangePoint;
            e.publishConsumeEvent(errorstr, exchangePoint);
            logger.error(errorstr,e);
            return;
        }
        
        NamedConsumerDriver namedConsumer = new NamedConsumerDriver(transportClientWrapper, exchangePointUserId);
        // This task does not touch pollResults again after this call.
        namedConsumer.invoke(pollResults);
    }
    @Override
    public String getName()
    {
        return "NamedConsumerTask";
    }
}
