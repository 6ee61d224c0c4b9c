package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;

/**
 * Tests a FtpBundledServerExchangePoint
 */
public class FtpBundledServerExchangePointTester extends AbstractExchangePointTester {

    /**
     * ExchangePoint that will be tested.
     */
    private FtpBundledServerExchangePoint exchangePoint;

    /**
     * Creates a new instance of FtpBundledServerExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public FtpBundledServerExchangePointTester(FtpBundledServerExchangePoint exchangePoint) {
        this.exchangePoint = exchangePoint;
    }

    /**
     * Not yet implemented.
     */
    public TestResults test() {
        // Always throws UnsupportedOperationException. The stored exchange point is never read.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
