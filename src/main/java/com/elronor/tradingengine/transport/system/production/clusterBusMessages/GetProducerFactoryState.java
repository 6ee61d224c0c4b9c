package com.elronor.tradingengine.transport.system.production.clusterBusMessages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.system.production.ProducerFactory;

/**
 * Handles cluster communication for retrieving the active ProducerFactory information on another instance of the application.
 *
 */
public class GetProducerFactoryState extends Message {

    @Override
    public void execute() {
        // Replies to the sender with this node's active producers; the reply is this message's
        // whole result.
        respond(ProducerFactory.getInstance().getActiveProducers());
    }
}
