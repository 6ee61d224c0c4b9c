/*
 * Tester for an MllpTlsServerExchangePoint; its test always throws UnsupportedOperationException
 * instead of returning a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint;

public class MllpTlsServerExchangePointTester extends
	AbstractExchangePointTester {

    public MllpTlsServerExchangePointTester(
	    MllpTlsServerExchangePoint tradingPartnerExchangePoint) {
    }

    @Override
    public TestResults test() {
	throw new UnsupportedOperationException("Not yet implemented");
    }

}
