package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;

/**
 * Tests a FtpEmbeddedServerExchangePoint
 */
public class FtpEmbeddedServerExchangePointTester extends AbstractExchangePointTester {

    /**
     * ExchangePoint that will be tested.
     */
    private FtpEmbeddedServerExchangePoint exchangePoint;

    /**
     * Creates a new instance of FtpEmbeddedServerExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public FtpEmbeddedServerExchangePointTester(FtpEmbeddedServerExchangePoint exchangePoint) {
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
