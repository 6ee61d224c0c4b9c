package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;

import org.apache.log4j.Logger;

/**
 * Test a EbicsPollingExchangePoint
 */
public class EbicsPollingExchangePointTester extends AbstractExchangePointTester {

    /**
     * Logger named by its full class-name string instead of the class object.
     */
    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport.system.exchangepointtester.EbicsPollingExchangePointTester");

    /**
     * Creates an Instance of EbicsPollingExchangePointTester for the provided exchangepoint
     * @param exchangePoint
     */
    public EbicsPollingExchangePointTester(EbicsPollingExchangePoint exchangePoint) {
        /* Empty constructor */
    }

    /**
     * @see com.elronor.tradingengine.transport.system.exchangepointtester.AbstractExchangePointTester#test()
     */
    @Override
    public TestResults test() {
        // Always throws UnsupportedOperationException, whatever exchange point was passed to the
        // constructor.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
