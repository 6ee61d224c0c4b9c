package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * JPA persistence class for the "Producing" state of a message.
 * 
 * <p>
 * This class is a JPA persistence class and should never be used by calling
 * code.
 * 
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DataCache(name = "messages")
public final class ProducingMessageState extends MessageState {
    /**
     * This message's state.
     */
    public static final String TYPE = "Producing";

    /**
     * {@inheritDoc}
     * 
     * @see MessageState#getName()
     */
    @Override
    public String getName() {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     * 
     * @see MessageState#getDoBackup()
     */
    @Override
    public boolean getDoBackup() {
        return false;
    }

    /**
     * Sets the current exchange point, records the production URL of the
     * message, stores the message and publishes the producing event.
     * 
     * {@inheritDoc}
     * 
     * @see MessageState#enter()
     */
    @Override
    public void enter() {
        super.enter();

        Message msg = getMessage();

        // Sets the current exchange point before storeMessage so that the stored state already
        // carries it.
        setCurrentExchangePoint(msg);

        ExchangePoint ep = msg.getProductionExchangePoint();
        // A message without a production exchange point keeps whatever production URL it already
        // had.
        if (ep != null) {
            msg.setProductionUrl(ep.getUrl());
        }

        // The message is stored first and only then is the producing event published with it.
        storeMessage();
        Event.publish(EventType.Messaging_Message_Producing, getMessage());
    }

    /**
     * Uses the source exchange point of the protocol's enabled exchange point,
     * unless the message has a transient production exchange or the exchange
     * point was modified from its source.
     */
    private void setCurrentExchangePoint(Message msg) {
        // A transient production exchange or a missing binary collaboration clears the current
        // exchange point, and the protocol's exchange point is never consulted.
        if (msg.getTransientProductionExchange() != null || msg.getBinaryCollaboration() == null) {
            setCurrentExchangePoint((ExchangePoint) null);
            return;
        }

        BinaryCollaboration bc = msg.getBinaryCollaboration();
        ExchangePoint ep = bc.getBusinessProtocol().getExchangePointIfEnabled();

        // The source exchange point is used only when one exists and this copy has not been
        // modified from it; otherwise the current exchange point is cleared.
        if (
            ep == null ||
            ep.getSourceExchangePoint() == null ||
            ep.modifiedFromSource()
        ) {
            setCurrentExchangePoint((ExchangePoint) null);
        }
        else {
            setCurrentExchangePoint(ep.getSourceExchangePoint());
        }
    }
}
