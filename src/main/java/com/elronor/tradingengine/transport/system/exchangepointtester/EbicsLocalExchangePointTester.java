package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;

/**
 * Tests a EbicsLocalExchangePoint
 */
public class EbicsLocalExchangePointTester extends AbstractExchangePointTester {

    /**
     * Creates a new instance of EbicsLocalExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public EbicsLocalExchangePointTester(EbicsLocalExchangePoint exchangePoint) {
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
