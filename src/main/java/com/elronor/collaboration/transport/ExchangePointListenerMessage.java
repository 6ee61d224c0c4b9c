package com.elronor.collaboration.transport;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.persistence.DataStoreIdentity;

import java.util.Collection;

/**
 * Message sent by one cluster member to the cluster which sends an exchange point save/delete notification.
 */
public class ExchangePointListenerMessage extends Message {

    /**
     * Ids of the exchange points involved, passed as given to the listeners on every node.
     */
    private Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds;
    private boolean isSave;

    /**
     * Constructor for an ExchangePointListenerMessage, used by the sender of the message to define the information used to
     * trigger the listeners on all nodes
     * 
     * @param isSave true if this is a save notification, false if a delete notification
     * @param exchangePointIds the id list of the <code>ExchangePoint</code>s, used by the listeners to look-up the target
     * object
     */
    public ExchangePointListenerMessage(boolean isSave, Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        this.exchangePointIds = exchangePointIds;
        this.isSave = isSave;
    }

    /**
     * Trigger the registry notification of the exchange point save/delete event on the receiving node of the cluster
     */
    public void execute() {
        // Runs on the receiving node. isSave selects a save notification, and false selects a
        // removal notification for the same ids.
        ExchangePointListenerRegistry listenerRegistry = ExchangePointListenerRegistry.getInstance();
        if (isSave) {
            listenerRegistry.notifyExchangePointSaved(exchangePointIds);
        } else {
            listenerRegistry.notifyExchangePointRemoved(exchangePointIds);
        }
    }
}
