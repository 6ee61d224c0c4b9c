package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.api.ApiExchangePoint;

/**
 * Tests a ApiExchangePoint
 */
public class ApiExchangePointTester extends AbstractExchangePointTester {

    /**
     * ExchangePoint that will be tested.
     */
    private ApiExchangePoint exchangePoint;

    /**
     * Creates a new instance of ApiExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public ApiExchangePointTester(ApiExchangePoint exchangePoint) {
        this.exchangePoint = exchangePoint;
    }

    /**
     * Not yet implemented.
     */
    @Override
    public TestResults test() {
        // Always throws, so callers must handle UnsupportedOperationException instead of reading a
        // result for this type.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
