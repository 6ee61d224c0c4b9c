package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibClientSettings;

/**
 * Tests a AsynchronousXibExchangePoint
 */
public class AsynchronousXibExchangePointTester extends AbstractJmsExchangePointTester {

    /**
     * Creates an Instance of AsynchronousXibExchangePointTester for the provided exchangepoint
     * @param exchangePoint
     */
    public AsynchronousXibExchangePointTester(AsynchronousXibExchangePoint exchangePoint) {
        super(exchangePoint);
    }

    /**
     * Gets the settings for this exchangePoint.
     * 
     * @see AbstractJmsExchangePointTester#getSettings()
     */
    public XibClientSettings getSettings() {
        // The return type narrows getSettings, so XibClientSettings must be a JmsClientSettings.
        // The cast matches the constructor's parameter type.
        return TransportSettingsBuilder.getSettings((AsynchronousXibExchangePoint)getExchangePoint());
    }
}
