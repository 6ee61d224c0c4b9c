package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;

/**
 * Tests a B2BiServerExchangePoint
 */
public class B2BiServerExchangePointTester extends AbstractExchangePointTester {

    /**
     * Creates a new instance of B2BiServerExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public B2BiServerExchangePointTester(B2BiServerExchangePoint exchangePoint) {
        /* Empty constructor */
    }

    /**
     * Not yet implemented.
     */
    @Override
    public TestResults test() {
        // Always throws UnsupportedOperationException. No TestResults is ever returned for this
        // exchange point type.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
