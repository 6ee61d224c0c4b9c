/*
 * Tester for an HttpServerExchangePoint whose test always throws UnsupportedOperationException, so
 * callers get an exception from it rather than a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.http.HttpServerExchangePoint;

public class HttpServerExchangePointTester extends AbstractExchangePointTester {

    private HttpServerExchangePoint exchangePoint;

    public HttpServerExchangePointTester(HttpServerExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	throw new UnsupportedOperationException("Not yet implemented");
    }

}
