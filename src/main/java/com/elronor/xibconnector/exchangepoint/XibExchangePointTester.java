/*
 * Tests an XIB exchange point through the inherited JMS tester, supplying XIB client settings that
 * TransportSettingsBuilder builds from that point.
 */
package com.elronor.xibconnector.exchangepoint;

import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.system.exchangepointtester.JmsExchangePointTester;

public class XibExchangePointTester extends JmsExchangePointTester {
    public XibExchangePointTester(final XibExchangePoint exchangePoint) {
        super(exchangePoint);
    }

    public XibClientSettings getSettings() {
        return TransportSettingsBuilder.getSettings((XibExchangePoint) getExchangePoint());
    }
}
