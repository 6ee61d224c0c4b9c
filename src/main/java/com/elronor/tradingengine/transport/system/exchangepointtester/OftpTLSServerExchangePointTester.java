/*
 * Tester for an OftpTLSServerExchangePoint whose test always throws UnsupportedOperationException,
 * so callers get an exception from it rather than a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;

public class OftpTLSServerExchangePointTester extends
	AbstractExchangePointTester {

    private OftpTLSServerExchangePoint exchangePoint;

    public OftpTLSServerExchangePointTester(
	    OftpTLSServerExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {
	throw new UnsupportedOperationException("Not yet implemented");
    }
}
