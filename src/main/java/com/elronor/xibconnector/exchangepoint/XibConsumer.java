package com.elronor.xibconnector.exchangepoint;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.JmsConsumer;

/**
 * A JMS consumer that talks to its queue through an XibJmsClient.
 */
public class XibConsumer extends JmsConsumer
{
    /**
     * Create the transport based on the configuration in the provided exchange point.
     *
     * @param ep - configuration
     * @throws TransportException if there was a problem creating the transport
     */
    public XibConsumer(XibExchangePoint ep) throws TransportException
    {
        super(ep);
        // The settings come from the same exchange point passed to the superclass, so the consumer
        // and its client share one configuration.
        final XibClientSettings jmsSettings = TransportSettingsBuilder.getSettings(ep);
        try
        {
            client = new XibJmsClient(jmsSettings);
        }
        catch (Exception e)
        {
            // Any failure, checked or unchecked, surfaces as a TransportException. The message
            // carries the settings' string form to identify the configuration.
            throw new TransportException("Error creating JmsClient for "
                    + jmsSettings,
                    e);
        }        
    }
}
