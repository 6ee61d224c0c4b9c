/*
 * Checks an MQSeries exchange point by building MQSeriesClientSettings, creating a client from
 * MQSeriesClientFactory, and trying one connection. Because the client is disconnected in a
 * finally block, there is no separate disconnect code. The result is 1 when the point is
 * incomplete, 2 on settings or creation failure, 3 when connect fails, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClient;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientFactory;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientFactoryException;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientSettings;

public class MQSeriesExchangePointTester extends AbstractExchangePointTester {

    private MQSeriesExchangePoint exchangePoint;

    public MQSeriesExchangePointTester(MQSeriesExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Get the MQSeriesClient Settings
	MQSeriesClientSettings mqSettings;

	try {
	    mqSettings = TransportSettingsBuilder.getSettings(exchangePoint);
	} catch (Exception e) {
	    return new TestResults(2, causeMessage(e));
	}

	// Create MQSeriesClient
	MQSeriesClient mqClient;

	// Only MQSeriesClientFactoryException is caught here, and it is reported with its cause's
	// message. Other unchecked exceptions from the factory propagate out of test.
	try {
	    MQSeriesClientFactory factory = MQSeriesClientFactory.getInstance();
	    mqClient = factory.createClient(mqSettings);
	} catch (MQSeriesClientFactoryException e) {
	    return new TestResults(2, e.getCause().getMessage());
	}

	// Try to establish connection
	try {
	    // The finally block disconnects both after a successful connect and after
	    // UnableToConnectException, before the code 3 result is returned.
	    mqClient.connect();
	} catch (UnableToConnectException e) {
	    return new TestResults(3, e.getMessage());
	} finally {
	    mqClient.disconnect();
	}
	return new TestResults(0, ": connection to MQSeries server");
    }
}
