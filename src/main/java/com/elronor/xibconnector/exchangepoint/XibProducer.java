/*
 * Publishes messages to an XIB JMS queue. connect opens an XibJmsClient from the producer's
 * settings, and send copies a message's core id, content and metadata into a JmsMessage and sends
 * it through that client.
 */
package com.elronor.xibconnector.exchangepoint;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.tradingengine.transport.system.production.producers.JmsProducer;

import java.util.Iterator;

/**
 * B2Bi message producer for XIB JMS queues.
 */
public class XibProducer extends JmsProducer {

    public XibProducer(XibClientSettings settings) {
        super(settings);
    }


    protected TransportClient connect() throws TransportException {
        XibJmsClient client = new XibJmsClient((XibClientSettings)super.settings);
        client.connect();
        return client;
    }

    protected void send(TransportClient client, Message message) throws TransportException {
        JmsMessage jmsMessage = new JmsMessage(message.getCoreId());
        jmsMessage.setData(message.getContent());
        // Defaults SentinelCycleIdValue to the core id on the caller's message itself, before the
        // copy, so the default is carried into the JmsMessage and also stays on the source
        // message.
        if(null == message.getMetadata("SentinelCycleIdValue") ) {
            message.setMetadata("SentinelCycleIdValue", message.getCoreId());
        }
        Iterator iterator = message.getMetadataMap().iterator();
        while (iterator.hasNext()) {
            final Metadata metadata = (Metadata) iterator.next();
            jmsMessage.setMetadata(metadata.getName(), metadata.getValue());
        }
        ((XibJmsClient)client).send(jmsMessage);
    }
}
