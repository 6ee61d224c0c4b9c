/*
 * Supplies JMS client settings to AbstractJmsExchangePointTester, which receives the exchange
 * point through super. No test method is defined here, so testing comes from the superclass.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;

public class JmsExchangePointTester extends AbstractJmsExchangePointTester {

    public JmsExchangePointTester(JmsExchangePoint exchangePoint) {
	super(exchangePoint);
    }

    /**
     * @see com.elronor.tradingengine.transport.system.exchangepointtester.AbstractJmsExchangePointTester#getSettings()
     */
    @Override
    public JmsClientSettings getSettings() {
	// Casts the inherited exchange point back to JmsExchangePoint, the type the constructor
	// accepts, so that JmsClientSettings are built.
	return TransportSettingsBuilder
		.getSettings((JmsExchangePoint) getExchangePoint());
    }
}
