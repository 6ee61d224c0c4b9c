/*
 * Abstract base for JMS listeners that take both incoming messages and connection exceptions for
 * one owning exchange point. The constructor rejects null settings or a null owner, and subclasses
 * supply the start and stop steps.
 */
package com.elronor.tradingengine.transport.jms;

import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.TransportException;

import javax.jms.ExceptionListener;
import javax.jms.MessageListener;

public abstract class JmsMessageListener implements MessageListener, ExceptionListener {

    private JmsClientSettings settings;

    private DataStoreIdentity owner;


    public JmsMessageListener(JmsClientSettings settings, AsynchronousJmsExchangePoint owner) {
        if (settings == null) {
            throw new IllegalArgumentException("JmsClientSettings cannot be null");
        }
        if (owner == null) {
            throw new IllegalArgumentException("Owner ExchangePoint cannot be null");
        }

        this.settings = settings;
        // Only the owner's identity is kept, not the exchange point itself, so
        // getOwnerExchangePointId returns the value getIdentity gave at construction.
        this.owner = owner.getIdentity();
    }

    public abstract void startMessageListener() throws TransportException;

    public abstract void stopMessageListener() throws TransportException;

    public JmsClientSettings getSettings() {
        return settings;
    }

    public DataStoreIdentity getOwnerExchangePointId() {
        return owner;
    }

}
