/*
 * Runs one anonymous consumption pass for an exchange point. preExecute reloads the exchange point
 * from its stored identity. execute then builds a Consumer through ConsumerFactory and hands it,
 * with the transfer budget, to an AnonymousConsumerDriver. Whatever the outcome, an optional
 * AnonymousConsumerMessage is told the value left in maxAllowed, and the failure paths release the
 * exchange point user through ExchangePointUsers.
 */
package com.elronor.tradingengine.transport.system.consumption.active.tasks;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.system.consumption.active.AnonymousConsumerDriver;
import com.elronor.tradingengine.transport.system.consumption.active.AnonymousConsumerMessage;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumerFactory;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.util.task.Task;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AnonymousConsumerTask extends Task
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.tasks.AnonymousConsumerTask");


    /**
     * Only the identity is kept at construction; the entity itself is loaded for each run in
     * preExecute.
     */
    private DataStoreIdentity<ExchangePoint> exchangePointId;
    private ExchangePoint exchangePoint;
    private DataStoreIdentity exchangePointUserId;
    private int maxAllowed;
    /**
     * Optional callback; it stays null with the three-argument constructor, and then no completion
     * is reported.
     */
    private AnonymousConsumerMessage responseMessage = null;

    public AnonymousConsumerTask(ExchangePoint exchangePoint, DataStoreIdentity exchangePointUserId, int maxAllowed)
    {
        this.exchangePointId = DataStoreIdentity.getDataStoreIdentity(exchangePoint);
        this.exchangePointUserId = exchangePointUserId;
        this.maxAllowed = maxAllowed;
    }

    public AnonymousConsumerTask(ExchangePoint exchangePoint, DataStoreIdentity exchangePointUserId, int maxAllowed, AnonymousConsumerMessage responseMessage)
    {
        this.exchangePointId = DataStoreIdentity.getDataStoreIdentity(exchangePoint);
        this.exchangePointUserId = exchangePointUserId;
        this.maxAllowed = maxAllowed;
        this.responseMessage = responseMessage;
    }
    
    public void preExecute()
    {
    	super.preExecute();
    	EntityManager manager = PersistenceUtil.currentEntityManager();
        // Looked up through the current EntityManager; a deleted exchange point yields null, which
        // execute handles.
        this.exchangePoint = exchangePointId.find(manager);
        
    }
    
    public void execute()
    {  	
        try
        {
            // If preExecute has not run, this field is still null and the task takes this removal
            // path.
            if (exchangePoint == null)
            {
                ExchangePointUsers.remove(exchangePointUserId);
                logger.error("Exchange point " + exchangePointId + " no longer exists");
                return;
            }
            Consumer transportClientWrapper = ConsumerFactory.getConsumer(exchangePoint);
            
            AnonymousConsumerDriver consumer = new AnonymousConsumerDriver(transportClientWrapper, exchangePointUserId, false);
            // The driver's return value replaces the budget, so the finally block reports what the
            // driver left rather than the starting value.
            maxAllowed = consumer.invoke(maxAllowed);
        }
        catch (TransportException e)
        {
            // A failed consumer creation releases the user and publishes a consume event on the
            // exchange point before logging.
            ExchangePointUsers.remove(exchangePointUserId);
            String errorStr = "Unable to create the TransportClientWrapper for " + exchangePoint;
            e.publishConsumeEvent(errorStr, exchangePoint);
            logger.error(errorStr,e);
            return;
        }
        finally
        {
            // Runs on every path, including both early returns. When the exchange point is gone or
            // a TransportException occurs, maxAllowed still holds the constructor value, so a task
            // created with 10 reports 10.
            if (responseMessage != null)
            {
                responseMessage.taskCompleted(maxAllowed);
            }
        }
    }

    @Override
    public String getName()
    {
        return "AnonymousConsumerTask";
    }
    
}
