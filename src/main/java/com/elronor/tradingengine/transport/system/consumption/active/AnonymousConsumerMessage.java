package com.elronor.tradingengine.transport.system.consumption.active;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.tasks.AnonymousConsumerTask;

import javax.persistence.EntityManager;

/**
 * Schedules messages to be consumed.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="CD_CIRCULAR_DEPENDENCY", justification="Going in circles is fun")
public class AnonymousConsumerMessage extends Message {

    private int maxAllowed;
    /**
     * Only the identity is held; the exchange point is looked up again on the node that executes
     * the message.
     */
    private DataStoreIdentity<ExchangePoint> exchangePointId;

    /**
     * Constructs a new message to consume from the specified exchange point.
     * 
     * @param exchangePoint
     *            The exchange point to consume from
     * @param maxAllowed
     *            The maximum number of messages to consume
     */
    public AnonymousConsumerMessage(ExchangePoint exchangePoint, int maxAllowed) {
        exchangePointId = DataStoreIdentity.getDataStoreIdentity(exchangePoint);
        this.maxAllowed = maxAllowed;
    }

    /**
     * Schedules a consumer task for the exchange point on this node.
     */
    public void execute() {
        ExchangePoint exchangePoint = getExchangePoint();
        // Marks the exchange point as in use. The consumer driver removes this id from
        // ExchangePointUsers in its finally block.
        DataStoreIdentity exchangePointUserId = getExchangePointUserId(exchangePoint);
        createConsumerTask(exchangePoint, exchangePointUserId, maxAllowed);
    }

    /**
     * Sends a response to the node that sent this message for a running a
     * consumer task.
     * 
     * @param maxAllowed
     *            The number of messages left to consume
     */
    public void taskCompleted(int maxAllowed) {
        // This value is what sendWithResponse returns on the sending node. That node keeps handing
        // on work while it is above 0.
        respond(maxAllowed);
    }

    /**
     * Gets the identity of the user that is using <code>exchangePoint</code>.
     * 
     * @param exchangePoint
     *            The exchange point a user is using
     * @return The identity of the user
     */
    protected DataStoreIdentity getExchangePointUserId(ExchangePoint exchangePoint) {
        return ExchangePointUsers.add(exchangePoint);
    }

    void createConsumerTask(ExchangePoint exchangePoint, DataStoreIdentity exchangePointUserId, int maxAllowed) {
        AnonymousConsumerTask consumerTask =
            new AnonymousConsumerTask(exchangePoint, exchangePointUserId, maxAllowed, this);
        consumerTask.schedule();
    }

    private ExchangePoint getExchangePoint() {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        // Uses the entity manager current on the executing thread.
        return exchangePointId.find(entityManager);
    }

}
