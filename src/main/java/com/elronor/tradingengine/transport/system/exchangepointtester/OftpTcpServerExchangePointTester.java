/*
 * Tester for an OftpServerExchangePoint whose test always throws UnsupportedOperationException, so
 * callers get an exception from it rather than a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;

public class OftpTcpServerExchangePointTester extends
	AbstractExchangePointTester {

    private OftpServerExchangePoint exchangePoint;

    public OftpTcpServerExchangePointTester(OftpServerExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {
	throw new UnsupportedOperationException("Not yet implemented");
    }
}
