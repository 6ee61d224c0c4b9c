package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;

/**
 * Tests a B2BiExchangePoint
 */
public class B2BiExchangePointTester extends AbstractExchangePointTester {

    /**
     * Creates a new instance of B2BiExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public B2BiExchangePointTester(B2BiExchangePoint exchangePoint) {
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
