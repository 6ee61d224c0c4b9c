/*
 * Tester that holds no exchange point; its test always throws UnsupportedOperationException.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

public class OftpTLSExchangePointTester extends AbstractExchangePointTester {

    @Override
    public TestResults test() {
	throw new UnsupportedOperationException("Not yet implemented");
    }
}
