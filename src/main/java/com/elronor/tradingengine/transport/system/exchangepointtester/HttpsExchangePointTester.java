/*
 * Checks an HTTPS exchange point by building HttpsClientSettings, creating an HTTPS client from
 * HttpClientFactory.getInstance, connecting, and then disconnecting. Stages run in order and stop
 * at the first failure. The result is 1 when the point is incomplete, 2 on creation failure, 3 on
 * connect failure, 6 on disconnect failure, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;

public class HttpsExchangePointTester extends AbstractExchangePointTester {

    private HttpsExchangePoint exchangePoint;

    public HttpsExchangePointTester(HttpsExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Get an instance of HttpClientFactory and create the HttpClient
	HttpClient httpClient;
	// HttpClientFactoryException is caught before the general Exception, so a factory failure
	// reports its cause's message. Any other failure while building the settings or the client
	// reports its own message, rather than going through causeMessage as in the HTTP tester.
	try {
	    HttpsClientSettings settings = TransportSettingsBuilder
		    .getSettings(exchangePoint);
	    HttpClientFactory factory = HttpClientFactory.getInstance();
	    httpClient = factory.createHttpsClient(settings);
	} catch (HttpClientFactoryException e) {
	    return new TestResults(2, e.getCause().getMessage());
	} catch (Exception e) {
	    return new TestResults(2, e.getMessage());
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
