/*
 * Checks that an MLLP exchange point can be reached by building an MllpClient from its settings,
 * connecting, and then disconnecting. Each stage returns its own code as soon as it fails. The
 * codes are 1 for an incomplete exchange point, 2 when settings or client creation throws, 3 on
 * connect failure, 6 on disconnect failure, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.mllp.MllpExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.mllp.MllpClient;
import com.elronor.tradingengine.transport.mllp.MllpClientFactory;
import com.elronor.tradingengine.transport.mllp.MllpClientSettings;

public class MllpExchangePointTester extends AbstractExchangePointTester {

    private MllpExchangePoint exchangePoint;

    public MllpExchangePointTester(MllpExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Get instance of MLLPClientFactory & create MllpClient
	MllpClient mllpClient;
	// Any exception from building the settings or the client, checked or unchecked, is caught here
	// and reported through causeMessage.
	try {
	    MllpClientSettings settings = TransportSettingsBuilder
		    .getSettings(exchangePoint);
	    MllpClientFactory factory = MllpClientFactory.getInstance();
	    mllpClient = factory.createMllpClient(settings);
	} catch (Exception e) {
	    return new TestResults(2, causeMessage(e));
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
