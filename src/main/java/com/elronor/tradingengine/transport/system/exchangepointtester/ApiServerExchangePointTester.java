package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.api.ApiServerExchangePoint;

/**
 * Tests a ApiServerExchangePoint
 */
public class ApiServerExchangePointTester extends AbstractExchangePointTester {

    /**
     * Creates a new instance of ApiServerExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public ApiServerExchangePointTester(ApiServerExchangePoint exchangePoint) {
        /* Empty constructor */
    }

    /**
     * Not yet implemented.
     */
    @Override
    public TestResults test() {
        // Always throws UnsupportedOperationException. No TestResults is ever returned for this
        // type.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
