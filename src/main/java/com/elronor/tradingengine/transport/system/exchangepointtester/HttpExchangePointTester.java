/*
 * Checks that an HTTP exchange point can be reached by building an HttpClient from its settings,
 * connecting, and then disconnecting. Each stage returns its own TestResults code as soon as it
 * fails, so a later stage runs only after the earlier ones succeed. The codes are 1 for an
 * incomplete exchange point, 2 when settings or client creation throws, 3 when connect fails, 6
 * when disconnect fails, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientSettings;

public class HttpExchangePointTester extends AbstractExchangePointTester {

    private HttpExchangePoint exchangePoint;

    public HttpExchangePointTester(HttpExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {
	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Get instance of HttpClientFactory & create HttpClient
	HttpClient httpClient;
	// Any exception from building the settings or the client, checked or unchecked, is caught here
	// and reported through causeMessage.
	try {
	    HttpClientSettings settings = TransportSettingsBuilder
		    .getSettings(exchangePoint);
	    HttpClientFactory factory = HttpClientFactory.getInstance();
	    httpClient = factory.createHttpClient(settings);
	} catch (Exception e) {
	    return new TestResults(2, causeMessage(e));
	}

	// Attempt connection
	try {
	    httpClient.connect();
	} catch (UnableToConnectException e) {
	    return new TestResults(3, e.getMessage());
	}

	// Attempt disconnection
	try {
	    httpClient.disconnect();
	} catch (UnableToDisconnectException e) {
	    return new TestResults(6, e.getMessage());
	}
	return new TestResults(0, ": socket connection");
    }
}
