/*
 * Tester for an HttpsServerExchangePoint whose test always throws UnsupportedOperationException,
 * so callers get an exception from it rather than a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;

public class HttpsServerExchangePointTester extends AbstractExchangePointTester {

    private HttpsServerExchangePoint exchangePoint;

    public HttpsServerExchangePointTester(
	    HttpsServerExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	throw new UnsupportedOperationException("Not yet implemented");
    }
}
