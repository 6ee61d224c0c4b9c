/*
 * Checks an MLLP TLS exchange point by building MllpsClientSettings, creating a client with
 * createMllpsClient, connecting, and then disconnecting. Stages run in order and stop at the first
 * failure. The result is 1 when the point is incomplete, 2 on creation failure, 3 on connect
 * failure, 6 on disconnect failure, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.mllp.MllpClient;
import com.elronor.tradingengine.transport.mllp.MllpClientFactory;
import com.elronor.tradingengine.transport.mllp.MllpClientFactoryException;
import com.elronor.tradingengine.transport.mllp.MllpsClientSettings;

public class MllpTlsExchangePointTester extends AbstractExchangePointTester {

    private MllpTlsExchangePoint exchangePoint;

    public MllpTlsExchangePointTester(MllpTlsExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Get instance of MLLPClientFactory & create MllpClient
	MllpClient mllpClient;
	// MllpClientFactoryException is caught before the general Exception, so a factory failure
	// reports its cause's message. Any other failure while building the settings or the client
	// reports its own message, unlike the plain MLLP tester's causeMessage.
	try {
	    MllpsClientSettings settings = TransportSettingsBuilder
		    .getSettings(exchangePoint);
	    MllpClientFactory factory = MllpClientFactory.getInstance();
	    mllpClient = factory.createMllpsClient(settings);
	} catch (MllpClientFactoryException e) {
	    return new TestResults(2, e.getCause().getMessage());
	} catch (Exception e) {
	    return new TestResults(2, e.getMessage());
	}

	// Attempt connection
	try {
	    mllpClient.connect();
	} catch (UnableToConnectException e) {
	    return new TestResults(3, e.getMessage());
	}

	// Attempt disconnection
	try {
	    mllpClient.disconnect();
	} catch (UnableToDisconnectException e) {
	    return new TestResults(6, e.getMessage());
	}
	return new TestResults(0, ": socket connection");

    }
}
