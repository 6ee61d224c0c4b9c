package com.elronor.xibconnector.exchangepoint;

import com.elronor.tradingengine.transport.jms.JmsClientSettings;

/**
 * This is holder of the settings used by a JmsTransport.
 *
 */
public class XibClientSettings extends JmsClientSettings
{
    /**
     * Do nothing. All settings are inherited.
     */
    public XibClientSettings()
    {
        // The JmsClientSettings constructor does all the initialization, since this class declares
        // no fields.
        super();
    }
}
