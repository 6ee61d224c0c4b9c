package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;

/**
 * Tests an AsynchronousJmsExchangePoint
 */
public class AsynchronousJmsExchangePointTester extends AbstractJmsExchangePointTester {

    /**
     * Creates an Instance of AsynchronousJmsExchangePointTester for the provided exchangepoint
     * @param exchangePoint
     */
    public AsynchronousJmsExchangePointTester(AsynchronousJmsExchangePoint exchangePoint) {
        super(exchangePoint);
    }

    /**
     * Gets the settings for this exchangePoint.
     * 
     * @see AbstractJmsExchangePointTester#getSettings()
     */
    public JmsClientSettings getSettings() {
        // The cast holds because the constructor accepts only an AsynchronousJmsExchangePoint.
        return TransportSettingsBuilder.getSettings((AsynchronousJmsExchangePoint)getExchangePoint());
    }
}
